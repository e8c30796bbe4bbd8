/*
 * After an OAuth2 login, sends the browser back to the request that needed it, else to "/".
 */
package restinterface

import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler

class CustomAuthenticationSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {
}
