package restinterface;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.resource.PathResourceResolver;

@Configuration
public class WebConfig implements WebMvcConfigurer {

    @Value("${restinterface.resource_dir}")
    private String workingDirectory;

    /**
     * Serves requests under /file/serve/** from the configured resource directory.
     */
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // The property must be a resource location such as a file: URL ending in a slash so that
        // relative paths resolve beneath it; the cache period is in seconds, 60 * 60 = 3600.
        registry.addResourceHandler("/file/serve/**")
        .addResourceLocations(workingDirectory)
        .setCachePeriod(60 * 60) // Cache for 1 hour
                .resourceChain(true)
                .addResolver(new PathResourceResolver());
    }
}
