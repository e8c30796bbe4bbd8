/*
 * Stand-in for the "startcloud" OpenID Connect provider (a sign-in service, not rebuilt here): a
 * plain provider on this machine that signs in whoever asks at once. Each ID token is built from
 * the request and signed RS256 with a key made at start; it carries the "UUID" claim given at
 * start, or none when started without one.
 * Start: java -Dloader.main=startcloud.OidcProvider -jar target/rest-interface-0.1.jar <port> [UUID]
 */
package startcloud

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jose.jwk.RSAKey
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput

import java.util.concurrent.ConcurrentHashMap

class OidcProvider {

    final String issuer
    String userUniqueId
    final RSAKey key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate()
    /** Codes not yet exchanged for tokens, with the client and nonce they were given for. */
    final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>()

    OidcProvider(int port, String userUniqueId) {
        this.issuer = "http://localhost:${port}"
        this.userUniqueId = userUniqueId
    }

    static void main(String[] args) {
        new OidcProvider(args ? args[0] as int : 9000, args.length > 1 ? args[1] : null).start()
    }

    HttpServer start() {
        def server = HttpServer.create(new InetSocketAddress('localhost', new URI(issuer).port), 0)
        server.createContext('/.well-known/openid-configuration') { send(it, 200, discovery()) }
        server.createContext('/authorize') { authorize(it) }
        server.createContext('/token') { token(it) }
        server.createContext('/jwks') { send(it, 200, new JWKSet(key.toPublicJWK()).toJSONObject()) }
        server.createContext('/logout') { redirect(it, params(it.requestURI.rawQuery).post_logout_redirect_uri) }
        server.start()
        println "OpenID Connect provider stand-in at ${issuer}, UUID ${userUniqueId}"
        server
    }

    Map discovery() {
        [issuer: issuer,
         authorization_endpoint: "${issuer}/authorize",
         token_endpoint: "${issuer}/token",
         jwks_uri: "${issuer}/jwks",
         end_session_endpoint: "${issuer}/logout",
         response_types_supported: ['code'],
         subject_types_supported: ['public'],
         id_token_signing_alg_values_supported: ['RS256'],
         scopes_supported: ['openid']]
    }

    /** Signs the user in at once and sends the browser back with a new code and the state. */
    void authorize(HttpExchange exchange) {
        Map<String, String> query = params(exchange.requestURI.rawQuery)
        String code = UUID.randomUUID().toString()
        codes[code] = [client_id: query.client_id, nonce: query.nonce]
        String state = query.state ? "&state=${URLEncoder.encode(query.state, 'UTF-8')}" : ''
        redirect(exchange, "${query.redirect_uri}?code=${code}${state}")
    }

    /** Exchanges a code once for an access token and an ID token made for its client and nonce. */
    void token(HttpExchange exchange) {
        Map<String, String> code = codes.remove(params(exchange.requestBody.getText('UTF-8')).code)
        if (code == null) {
            send(exchange, 400, [error: 'invalid_grant'])
            return
        }
        Date now = new Date()
        def claims = new JWTClaimsSet.Builder()
            .issuer(issuer)
            .subject('user')
            .audience(code.client_id)
            .issueTime(now)
            .expirationTime(new Date(now.time + 3600_000))
            .claim('nonce', code.nonce)
        if (userUniqueId) {
            claims.claim('UUID', userUniqueId)
        }
        def idToken = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.keyID).build(), claims.build())
        idToken.sign(new RSASSASigner(key))
        send(exchange, 200, [access_token: UUID.randomUUID().toString(), token_type: 'Bearer', expires_in: 3600,
                             scope: 'openid', id_token: idToken.serialize()])
    }

    static Map<String, String> params(String encoded) {
        encoded?.split('&')?.findAll()?.collectEntries {
            List<String> pair = it.split('=', 2) as List
            [(URLDecoder.decode(pair[0], 'UTF-8')): URLDecoder.decode(pair.size() > 1 ? pair[1] : '', 'UTF-8')]
        } ?: [:]
    }

    static void redirect(HttpExchange exchange, String location) {
        exchange.responseHeaders.add('Location', location)
        exchange.sendResponseHeaders(302, -1)
        exchange.close()
    }

    static void send(HttpExchange exchange, int status, Map body) {
        byte[] bytes = JsonOutput.toJson(body).getBytes('UTF-8')
        exchange.responseHeaders.add('Content-Type', 'application/json')
        exchange.sendResponseHeaders(status, bytes.length)
        exchange.responseBody.withStream { it.write(bytes) }
    }
}
