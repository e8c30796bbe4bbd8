/*
 * Grails REST controller that stores uploaded files, streams stored files back by path, and
 * returns interface info from UtilService. Uploads go to a configured directory. When the security
 * flag is on, that directory narrows to a per-user folder keyed by the UUID claim of the
 * principal's ID token, and requests without that claim get 403. Downloads answer not found for
 * missing paths and bad request for directories before writing headers and bytes.
 */
package restinterface

import grails.core.GrailsApplication
import org.springframework.context.MessageSource
import org.springframework.context.i18n.LocaleContextHolder
import org.springframework.http.HttpStatus
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import javax.servlet.http.HttpServletResponse
import java.nio.file.Files

class UtilController {
    /**
     * Limits respond output, including command validation errors, to JSON or XML.
     */
    static responseFormats = ['json', 'xml']

    UtilService utilService
    MessageSource messageSource
    GrailsApplication grailsApplication

    def uploadFile(UploadFileCommand cmd) {
        if(cmd.hasErrors()) {
            respond cmd.errors
            return
        }
        Boolean isSecuredInstance = grailsApplication.config.getProperty(
            'restinterface.security.enabled',
            Boolean
        )
        String destinationPath = grailsApplication.config.getProperty('restinterface.upload.dir')
        String uploadFolder = grailsApplication.config.getProperty('restinterface.upload.folder_name')
        if(isSecuredInstance) {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication()
            // Safe navigation gives null if any link is absent, so unauthenticated callers fall
            // into the 403 branch.
            String userUniqueId = authentication?.principal?.idToken?.getClaim("UUID")
            if(!userUniqueId) {
                response.status = HttpServletResponse.SC_FORBIDDEN
                return
            }
            // Each user uploads into <upload dir>/<user id>/<upload folder>
            destinationPath += File.separator + userUniqueId + File.separator + uploadFolder
            // With dir "/data", claim "u1" and folder "docs", this is "/data/u1/docs" on Unix;
            // mkdirs also creates missing parents.
            File userUploadDirectory = new File(destinationPath)
            if (!userUploadDirectory.exists()) {
                userUploadDirectory.mkdirs()
            }
        }
        // With security off, files land directly in the configured upload dir.
        File destinationFile = utilService.uploadFile(cmd.file, destinationPath)
        respond new FileUploadResponse(path: destinationFile.absolutePath, size: destinationFile.size())
    }

    def downloadFile(DownloadFileCommand cmd) {
        if(cmd.hasErrors()) {
            respond cmd.errors
            return
        }
        def file = new File(cmd.path)
        if(!file.exists()) {
            respond new CustomErrorResponse(error: HttpStatus.NOT_FOUND)
            return
        }
        if(file.isDirectory()) {
            respond new CustomErrorResponse(error: HttpStatus.BAD_REQUEST,
                message: getI18nMsg("util.download.directory_path.error", null))
            return
        }
        // Set the Response
        response.setHeader("Content-disposition", "attachment; filename=" +  file.getName())
        response.setHeader("Content-Length", "${file.size()}")
        // A null result for an unrecognised type leaves the content type unset.
        String mimeType = Files.probeContentType(file.toPath())
        if(mimeType) {
            response.setContentType(mimeType)
        }
        response.outputStream << file.bytes
    }

    def info() {
        respond utilService.getInterfaceInfo()
    }

    private String getI18nMsg(String messageId, List messageParams) {
        // An unknown key yields the fixed fallback text instead of throwing.
        return messageSource.getMessage(messageId,
            messageParams as Object[],
            "message not found",
            LocaleContextHolder.locale)
    }
}
