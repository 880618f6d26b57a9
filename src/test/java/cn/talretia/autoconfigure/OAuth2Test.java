package cn.talretia.autoconfigure;

import cn.talretia.common.support.spring.ResourceAuthProvider;
import cn.talretia.common.support.spring.security.auth.ClientExtInfoExtractor;
import cn.talretia.common.support.spring.security.auth.OAuth2AuthorizationServicePlus;
import cn.talretia.common.support.spring.security.resource.SpringOpaqueTokenIntrospectorPlus;
import cn.talretia.ms.demo.DemoApplication;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.server.authorization.InMemoryOAuth2AuthorizationConsentService;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationConsentService;
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The auth server is switched on and one client "demo" is registered with secret "secret", stored
 * as {noop}secret. Reference format makes access tokens opaque, so they must be looked up, not
 * decoded.
 */
@SpringBootTest(classes = {DemoApplication.class, OAuth2Test.Config.class}, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"yqfw.auth-server-enable=true", OAuth2Test.C + "registration.client-id=demo", OAuth2Test.C + "registration.client-secret={noop}secret",
                OAuth2Test.C + "registration.client-authentication-methods=client_secret_basic", OAuth2Test.C + "token.access-token-format=reference",
                OAuth2Test.C + "registration.authorization-grant-types=client_credentials,refresh_token", OAuth2Test.C + "registration.scopes=read,write"})
class OAuth2Test {
    // Package-visible so the class annotation can build its property names from it.
    static final String C = "spring.security.oauth2.authorizationserver.client.demo.";
    private static final String CC = "client_credentials";
    private static final String ME = "/oauth-demo/me";
    private static final String NOT_LOGIN = "NOT_LOGIN_OR_LOGIN_ERROR";
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private OAuth2AuthorizationServicePlus store;
    @Autowired
    private StringRedisTemplate redis;

    @Test
    void tokenResourceServerAndSingleLogin() {
        var token = token(CC + "&scope=read").getBody();
        // The "tenant" entry comes from the ClientExtInfoExtractor in Config, which returns t1 for
        // every client.
        assertThat(token).containsEntry("token_type", "Bearer").containsEntry("scope", "read").containsEntry("tenant", "t1").containsKey("expires_in");
        String first = (String) token.get("access_token");
        // The reply is the name plus its authorities, and scope read shows up as SCOPE_read.
        assertThat(get(ME, first)).containsEntry("data", "demo [SCOPE_read]");
        // /oauth-demo/admin needs ADMIN (see Config), and this token only carries SCOPE_read.
        assertThat(get("/oauth-demo/admin", first)).containsEntry("code", "NO_AUTH");
        assertThat(this.rest.getForObject("/oauth-demo/open", Map.class)).containsEntry("code", "SUCCESS");
        assertThat(this.rest.getForObject(ME, Map.class)).containsEntry("code", NOT_LOGIN);
        assertThat(get(ME, "bad")).containsEntry("code", NOT_LOGIN);
        // Issuing a second token for the same client must invalidate the first, as the next two
        // lines check.
        String second = (String) token(CC).getBody().get("access_token");
        assertThat(get(ME, first)).containsEntry("code", NOT_LOGIN);
        assertThat(get(ME, second)).containsEntry("code", "SUCCESS");
    }

    @Test
    void refreshErrorsAndRemoval() {
        var token = token(CC).getBody();
        var refreshed = token("refresh_token&refresh_token=" + token.get("refresh_token")).getBody();
        // Refreshing gives a new access token but keeps the same refresh token.
        assertThat(refreshed).doesNotContainEntry("access_token", token.get("access_token")).containsEntry("refresh_token", token.get("refresh_token"));
        assertThat(get(ME, (String) refreshed.get("access_token"))).containsEntry("code", "SUCCESS");
        assertThat(error(token("refresh_token&refresh_token=unknown"))).isEqualTo("400 invalid_grant");
        assertThat(error(token(CC + "&scope=admin"))).isEqualTo("400 invalid_scope");
        assertThat(error(token("", "wrong", CC))).isEqualTo("401 invalid_client");
        // Looks the authorization up by its refresh token, passing null as the token type.
        var authorization = this.store.findByToken((String) token.get("refresh_token"), null);
        // These are the four keys the store keeps for one authorization. The first access token is
        // not listed because the refresh replaced it.
        List<String> keys = List.of("oauth2:auth:" + authorization.getId(), "oauth2:token:" + refreshed.get("access_token"),
                "oauth2:token:" + token.get("refresh_token"), "oauth2:principal:demo");
        assertThat(this.redis.countExistingKeys(keys)).isEqualTo(4);
        this.store.remove(authorization);
        assertThat(this.redis.countExistingKeys(keys)).isZero();
    }

    @Test
    void multipleLoginReserved() {
        // A second app with multiple login on and two tokens reserved. This context's store still
        // sees its tokens because both apps use the same Redis.
        try (ConfigurableApplicationContext other = start("yqfw.multiple-login=true", "yqfw.multiple-login-reserved=2")) {
            String base = "http://localhost:" + other.getEnvironment().getProperty("local.server.port");
            // Three tokens in order: the oldest is dropped and the last two are kept.
            assertThat(Stream.generate(() -> token(base, "secret", CC).getBody().get("access_token")).limit(3).toList())
                    .extracting(t -> this.store.findByToken((String) t, null) != null).containsExactly(false, true, true);
        }
    }

    @Test
    void remoteResourceServer() {
        String token = (String) token(CC + "&scope=read").getBody().get("access_token");
        String r = "spring.security.oauth2.resourceserver.opaquetoken.";
        // A second app with the auth server off acts as a resource server and introspects against
        // this app. Its secret is plain because it is sent; {noop} only applies to the stored
        // value.
        try (ConfigurableApplicationContext other = start("yqfw.auth-server-enable=false", r + "client-id=demo", r + "client-secret=secret",
                r + "introspection-uri=" + this.rest.getRootUri() + "/oauth2/introspect")) {
            assertThat(other.getBean(OpaqueTokenIntrospector.class)).isInstanceOf(SpringOpaqueTokenIntrospectorPlus.class);
            String url = "http://localhost:" + other.getEnvironment().getProperty("local.server.port") + ME;
            assertThat(get(url, token)).containsEntry("data", "demo [SCOPE_read]");
        }
    }

    // Copies the class annotation's properties first, so later entries override them, for example
    // auth-server-enable=false. Port 0 takes a free port, which is read back from
    // local.server.port. The caller must close the context.
    private ConfigurableApplicationContext start(String... properties) {
        return new SpringApplicationBuilder(DemoApplication.class, Config.class).properties(getClass().getAnnotation(SpringBootTest.class).properties())
                .properties("server.port=0").properties(properties).run();
    }

    // Gives, for example, "400 invalid_grant".
    private static String error(ResponseEntity<Map> response) {
        return response.getStatusCode().value() + " " + response.getBody().get("code");
    }

    private ResponseEntity<Map> token(String grant) {
        return token("", "secret", grant);
    }

    // An empty base means the test server itself. The grant text follows grant_type= unencoded, so
    // "refresh_token&refresh_token=x" sends both fields.
    private ResponseEntity<Map> token(String base, String secret, String grant) {
        return this.rest.withBasicAuth("demo", secret).exchange(RequestEntity.post(base + "/oauth2/token")
                .contentType(MediaType.APPLICATION_FORM_URLENCODED).body("grant_type=" + grant), Map.class);
    }

    private Map<String, Object> get(String url, String token) {
        return this.rest.exchange(RequestEntity.get(url).headers(headers -> headers.setBearerAuth(token)).build(), Map.class).getBody();
    }

    // Beans and resource rules added to every app these tests start.
    @TestConfiguration
    static class Config implements ResourceAuthProvider {
        @Bean
        OAuth2AuthorizationConsentService consentService() {
            return new InMemoryOAuth2AuthorizationConsentService();
        }

        @Bean
        ClientExtInfoExtractor extInfo() {
            return client -> Map.of("tenant", "t1");
        }

        public String[] getResourcesWithoutAuth() {
            return new String[]{"/oauth-demo/open"};
        }

        public Map<String, String[]> getResourcesWithAuth() {
            return Map.of("/oauth-demo/admin", new String[]{"ADMIN"});
        }
    }
}
