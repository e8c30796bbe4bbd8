package restinterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpMethod;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.NegatedRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@ConditionalOnProperty( prefix = "restinterface", name = "security.enabled" )
public class UserAssetSecurityFilter extends OncePerRequestFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserAssetSecurityFilter.class);

    /**
     * 1. Do not allow non-authorized users to download or serve uploaded files.
     * 2. Do not allow users to download files outside their 'working' directory or in different id directory.
     * 
     */

    private final RequestMatcher uriMatcher;
    
    @Value( "${restinterface.working_dir}" )
    private String workingDirectory;
    
    /**
     * GET only and any path under /file/; other methods and paths are left alone.
     */
    public UserAssetSecurityFilter() {
        this.uriMatcher = new AntPathRequestMatcher("/file/**", HttpMethod.GET.toString());
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // No authentication, or any other kind, ends with 403 and an empty body, and the chain
        // does not continue.
        if (!(authentication instanceof OAuth2AuthenticationToken)) {
            response.setStatus( HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        String requestedPath = request.getServletPath();
        String requestedFileSystemPath = null;
        if (requestedPath.startsWith("/file/serve")) {
            requestedFileSystemPath = requestedPath.substring("/file/serve".length(), requestedPath.length());
            requestedFileSystemPath = this.workingDirectory + requestedFileSystemPath;
        } else {
            requestedFileSystemPath = request.getParameter("path");
        }

        // A missing parameter ends in an exception, not a status code.
        if (requestedFileSystemPath == null) {
            throw new RuntimeException("Path is required to download or serve files");
        }
        
        // Example: "/data/u1/a.txt" gives index 8, filename "a.txt" and directory "/data/u1/"; a
        // path with no slash is rejected.
        int filePartStartsAt = requestedFileSystemPath.lastIndexOf("/");
        if ((filePartStartsAt < 0) || (filePartStartsAt == requestedFileSystemPath.length())) {
            throw new RuntimeException("Bad request, invalid file path!");
        }
        
        String filenamePart = requestedFileSystemPath.substring(filePartStartsAt + 1);

        // Keeps the trailing slash, so the directory part ends in "/".
        requestedFileSystemPath = requestedFileSystemPath.substring(0, filePartStartsAt + 1);

        //replace any character that does not suit in a filesystem path and file name
        requestedFileSystemPath =  requestedFileSystemPath.replaceAll("[^0-9_a-zA-Z:\\/\\-\\s\\.]", "");
        // Dots are kept in the directory part too, so that ".." segments stay in the checked path.
        filenamePart = filenamePart.replaceAll("[^0-9_a-zA-Z\\-\\.\\s]", "");

        OAuth2AuthenticationToken oauth2Auth = (OAuth2AuthenticationToken) authentication;
        OidcUser oidcUser = (OidcUser) oauth2Auth.getPrincipal();

        // The UUID claim names the user's folder, e.g. working directory /data and claim u1 give
        // /data/u1.
        String userUniqueResourceFolderId = oidcUser.getIdToken().getClaim("UUID");
        String userWorkingDirectory = this.workingDirectory + "/" + userUniqueResourceFolderId;
        
        //if working directory for a given user does not exist create it
        File userDirectory = new File(userWorkingDirectory);

        if (!userDirectory.exists()) {
            // mkdir creates only the last level, so the working directory itself must already
            // exist for it to succeed.
            userDirectory.mkdir();
        }

        LOGGER.debug("Cheking if {} is ancestor of {}", userWorkingDirectory, requestedFileSystemPath);

        // Checks the cleaned directory part of the path; anything outside the user's folder ends
        // with 403.
        boolean ancestor = FileHelper.isAncestorOf(Paths.get(userWorkingDirectory), Paths.get(requestedFileSystemPath));
        if (!ancestor) {
            response.setStatus( HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        filterChain.doFilter(request, response);

        return;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        RequestMatcher matcher = new NegatedRequestMatcher(uriMatcher);
        return matcher.matches(request);
    }

}
