/*
 * Boots the Grails application, importing SecurityConfig, WebConfig, UserAssetSecurityFilter and
 * JsonViewConfig as Spring configuration.
 */
package restinterface

import grails.boot.GrailsApp
import grails.boot.config.GrailsAutoConfiguration
import grails.plugin.json.view.JsonViewConfig
import org.springframework.context.annotation.Import

@Import([SecurityConfig.class, WebConfig.class, UserAssetSecurityFilter.class, JsonViewConfig.class])
class Application extends GrailsAutoConfiguration {
    static void main(String[] args) {
        GrailsApp.run(Application, args)
    }
}
