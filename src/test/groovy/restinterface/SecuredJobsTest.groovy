/*
 * Runs the service with security enabled against an in-process OidcProvider and drives it like a
 * browser. The test logs in through the provider, uploads, downloads and serves files under the
 * working directory, and logs out through the provider's end-session endpoint. The provider starts
 * in a static initializer, before Spring builds the context. @DynamicPropertySource points the
 * startcloud client's endpoints at that provider. USER is the UUID claim the provider puts in each
 * ID token, and the tests expect that user's files under workingDirectory/USER.
 */
package restinterface

import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import startcloud.OidcProvider

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

import static org.junit.jupiter.api.Assertions.*

@SpringBootTest(classes = Application, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = ['spring.main.allow-bean-definition-overriding=true', 'restinterface.security.enabled=true'])
class SecuredJobsTest {

    static final String USER = UUID.randomUUID().toString()
    // ServerSocket(0) picks a free port and is closed at once, so the provider can bind that port
    // itself.
    static final OidcProvider provider = new OidcProvider(new ServerSocket(0).withCloseable { it.localPort }, USER)
    static {
        // The provider must already be listening when the context starts, because the client
        // registration is built from the issuer-uri discovery document.
        provider.start()
    }

    @DynamicPropertySource
    static void providerEndpoints(DynamicPropertyRegistry registry) {
        // Each value is a supplier, read only when Spring asks for the property.
        String prefix = 'spring.security.oauth2.client.provider.startcloud.'
        registry.add(prefix + 'issuer-uri') { provider.issuer }
        registry.add(prefix + 'authorization-uri') { provider.issuer + '/authorize' }
        registry.add(prefix + 'token-uri') { provider.issuer + '/token' }
        registry.add(prefix + 'jwk-set-uri') { provider.issuer + '/jwks' }
    }

    @LocalServerPort
    int port

    /** The service's own address, to which paths are resolved. */
    URI getApp() { URI.create("http://localhost:${port}/") }

    @Value('${restinterface.working_dir}')
    String workingDirectory

    @Value('${restinterface.security.logout.redirect_success_url}')
    String logoutRedirect

    /** A browser: its cookies, and one client that follows redirects and one that does not. */
    class Browser {
        /**
         * ACCEPT_ALL keeps the session and XSRF cookies, and both clients share this one store.
         */
        CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL)
        HttpClient following = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NORMAL).build()
        HttpClient staying = HttpClient.newBuilder().cookieHandler(cookies).build()

        /**
         * The default following client returns the final page after all redirects, while the
         * staying client exposes the redirect itself.
         */
        HttpResponse<String> visit(String url, HttpClient client = following) {
            client.send(HttpRequest.newBuilder(app.resolve(url)).build(),
                HttpResponse.BodyHandlers.ofString())
        }

        HttpResponse<String> post(String path, String contentType, String body) {
            // This copies the XSRF-TOKEN cookie into the X-XSRF-TOKEN header for CSRF checks, or
            // sends an empty header when no such cookie has been set yet.
            String token = cookies.cookieStore.cookies.find { it.name == 'XSRF-TOKEN' }?.value
            staying.send(HttpRequest.newBuilder(app.resolve(path))
                .header('Content-Type', contentType).header('X-XSRF-TOKEN', token ?: '')
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())
        }

        HttpResponse<String> upload(String name, String content) {
            // This builds a one-part multipart body by hand, with boundary XYZ, a part named file
            // and CRLF line ends.
            post('/file/upload', 'multipart/form-data; boundary=XYZ',
                "--XYZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${name}\"\r\n\r\n${content}\r\n--XYZ--\r\n")
        }

        Browser login() {
            // The full authorization redirect chain runs through the provider, and login succeeds
            // only if the chain ends back on the app.
            assertTrue(visit('/oauth2/authorization/startcloud').uri().toString().startsWith(app.toString()))
            this
        }
    }

    @Test
    void logInThroughTheProvider() {
        def browser = new Browser()
        String ownMissingFile = "/file/download?path=${workingDirectory}/${USER}/missing.txt"
        // An anonymous request is refused with 403, and the app remembers the URL it asked for.
        assertEquals(403, browser.visit(ownMissingFile).statusCode())
        def landing = browser.visit('/oauth2/authorization/startcloud')
        // After login the browser is sent back to that remembered URL, which gives 404 because the
        // file is absent, so access itself was granted.
        assertEquals(app.resolve(ownMissingFile), landing.uri())
        assertEquals(404, landing.statusCode())
    }

    @Test
    void perUserFiles() {
        def browser = new Browser().login()
        def first = browser.upload('first.txt', 'one')
        assertEquals(200, first.statusCode())
        assertEquals(200, browser.upload('second.txt', 'two!').statusCode())
        // Uploads are stored under workingDirectory/USER/uploads, and the response body names the
        // absolute path.
        File uploads = new File("${workingDirectory}/${USER}/uploads")
        assertEquals(['first.txt', 'second.txt'], uploads.list().sort() as List)
        assertTrue(first.body().contains(new File(uploads, 'first.txt').absolutePath))
        assertEquals('one', browser.visit("/file/download?path=${uploads}/first.txt").body())
        // The serve path is relative to the working directory.
        assertEquals('two!', browser.visit("/file/serve/${USER}/uploads/second.txt").body())
        assertEquals(403, browser.visit('/file/download?path=/etc/hostname').statusCode())
        File othersFile = new File("${workingDirectory}/another-user/uploads/second.txt")
        // The other user's file really exists, so the 403 responses below come from the access
        // check and not from a missing file.
        othersFile.parentFile.mkdirs()
        othersFile.text = 'theirs'
        // The .. segments are normalised before the ancestor check, so this path resolves into
        // another user's directory and is refused.
        assertEquals(403, browser.visit("/file/download?path=${uploads}/../../another-user/uploads/second.txt").statusCode())
        assertEquals(403, browser.visit("/file/serve/another-user/uploads/second.txt").statusCode())
    }

    @Test
    void uploadWithoutUserIdIsForbidden() {
        // The provider now issues tokens without a UUID claim, so login still succeeds but the
        // upload is refused. The provider is shared and static, so the finally block restores USER
        // for the other tests.
        provider.userUniqueId = null
        try {
            assertEquals(403, new Browser().login().upload('anonymous.txt', 'x').statusCode())
        } finally {
            provider.userUniqueId = USER
        }
    }

    @Test
    void logOutThroughTheProvider() {
        def browser = new Browser().login()
        // Logout is a POST carrying the CSRF token, and the staying client exposes its 302 to the
        // provider's end-session endpoint.
        def logout = browser.post('/logout', 'application/x-www-form-urlencoded', '')
        assertEquals(302, logout.statusCode())
        String endSession = logout.headers().firstValue('Location').get()
        assertTrue(endSession.startsWith(provider.issuer + '/logout?'))
        // The provider redirects to the post_logout_redirect_uri it was given, which must equal
        // the configured logout redirect.
        assertEquals(logoutRedirect, browser.visit(endSession, browser.staying).headers().firstValue('Location').get())
        // The session has ended, so the user's own path is refused again with 403.
        assertEquals(403, browser.visit("/file/download?path=${workingDirectory}/${USER}/missing.txt").statusCode())
    }
}
