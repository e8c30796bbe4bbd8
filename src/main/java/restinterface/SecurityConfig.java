/*
 * Builds the Spring Security filter chain from configuration properties. With security disabled,
 * every request is open and CSRF is off. Otherwise only selected paths need a login, login goes
 * through OAuth2/OIDC, logout also ends the session at the provider, and CSRF tokens travel in a
 * cookie. The CSRF repository and the login success handler are beans that the chain picks up
 * through their factory methods.
 */
package restinterface;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.config.annotation.web.configurers.CsrfConfigurer;
import org.springframework.security.config.annotation.web.configurers.LogoutConfigurer;
import org.springframework.security.config.annotation.web.configurers.oauth2.client.OAuth2LoginConfigurer;
import org.springframework.security.oauth2.client.oidc.web.logout.OidcClientInitiatedLogoutSuccessHandler;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.Http403ForbiddenEntryPoint;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;

@Configuration
@EnableWebSecurity
public class SecurityConfig {
    
    /**
     * Holds the OIDC client registrations that the logout handler reads to reach the provider's
     * end-session endpoint.
     */
    @Autowired
    private ClientRegistrationRepository clientRegistrationRepository; 
    
    @Value( "${restinterface.security.logout.redirect_success_url}" )
    private String redirectSuccessUrl;
    
    @Value( "${restinterface.security.csrf_cookie_domain}" )
    private String csrfCookieDomain;
    
    /**
     * When false, every request is permitted and CSRF protection is disabled.
     */
    @Value( "${restinterface.security.enabled}" )
    private Boolean securityEnabled;
    
    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // Early return: the open chain sets up no login, logout or 403 entry point at all.
        if (!this.securityEnabled) {
            http
                .authorizeHttpRequests(authorize -> authorize
                    .anyRequest().permitAll()
                )
                .csrf(csrf -> csrf.disable());
            return http.build();
        }
                
        http
            .authorizeHttpRequests((authorize) -> authorize
                .antMatchers(HttpMethod.POST, "/logout").permitAll()
                .antMatchers("/task/**", "/me", "/file/**").authenticated()
                .antMatchers("/ajaxLogout").authenticated()
                .anyRequest().permitAll()
                )        
                .logout((logout) -> logout
                .logoutUrl("/logout")
                .logoutSuccessHandler(oidcLogoutSuccessHandler())
                )
                .csrf(csrf -> csrf            
                .csrfTokenRepository(myCsrfTokenRepository()))
                .oauth2Login(oauth2Login ->
                        oauth2Login
                                .loginPage("/oauth2/authorization/startcloud")
                                .successHandler(successHandler()))
                .exceptionHandling()
                .authenticationEntryPoint(new Http403ForbiddenEntryPoint());

        return http.build();
    }
    
    /**
     * After local logout, sends the browser to the provider's logout endpoint, which then returns
     * it to redirectSuccessUrl.
     */
    private LogoutSuccessHandler oidcLogoutSuccessHandler() {
        OidcClientInitiatedLogoutSuccessHandler
            oidcLogoutSuccessHandler =
                new OidcClientInitiatedLogoutSuccessHandler(
                    this.clientRegistrationRepository);        
        // Sets the location that the End-User's User Agent will be redirected to
        // after the logout has been performed at the Provider
        oidcLogoutSuccessHandler.setPostLogoutRedirectUri( this.redirectSuccessUrl);        
        return oidcLogoutSuccessHandler;
    } 
    
    @Bean
    CookieCsrfTokenRepository myCsrfTokenRepository() {
        // Cookie is readable by JavaScript (not HttpOnly)
        CookieCsrfTokenRepository myRepository = CookieCsrfTokenRepository.withHttpOnlyFalse();
        // Scoping the cookie to this domain lets scripts on hosts under it read the XSRF-TOKEN
        // cookie and send it back in the X-XSRF-TOKEN header.
        myRepository.setCookieDomain(csrfCookieDomain);
        return myRepository;
    }
    
    @Bean
    CustomAuthenticationSuccessHandler successHandler() {
        // Handler run after a successful OAuth2 login, wired in through oauth2Login.
        return new CustomAuthenticationSuccessHandler();
    }
}
