/*
 * Writes a successful token grant as a JSON object in the OAuth2 token response layout. The
 * token's additional parameters are copied in first; then access_token, token_type, expires_in,
 * scope and, when present, refresh_token are added, replacing any extra parameter with the same
 * name.
 */
package cn.talretia.common.support.spring.security.auth;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AccessTokenAuthenticationToken;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

/**
 * 令牌响应输出
 */
public class DefaultLoginSuccessHandler implements AuthenticationSuccessHandler {
    private final ObjectMapper objectMapper;

    public DefaultLoginSuccessHandler(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication)
            throws IOException {
        OAuth2AccessTokenAuthenticationToken result = (OAuth2AccessTokenAuthenticationToken) authentication;
        OAuth2AccessToken accessToken = result.getAccessToken();
        // Copied into a new map so the token's own additional-parameters map is left unchanged.
        Map<String, Object> body = new HashMap<>(result.getAdditionalParameters());
        body.put("access_token", accessToken.getTokenValue());
        body.put("token_type", accessToken.getTokenType().getValue());
        // Lifetime in whole seconds from issue to expiry, e.g. a token issued two hours before it
        // expires gives 7200.
        body.put("expires_in", ChronoUnit.SECONDS.between(accessToken.getIssuedAt(), accessToken.getExpiresAt()));
        // Scopes are joined with spaces, e.g. read and write become "read write", in the set's
        // iteration order.
        body.put("scope", String.join(" ", accessToken.getScopes()));
        if (result.getRefreshToken() != null) {
            body.put("refresh_token", result.getRefreshToken().getTokenValue());
        }
        // No charset is set here; Jackson writes UTF-8 bytes when writing to an output stream.
        response.setContentType("application/json");
        this.objectMapper.writeValue(response.getOutputStream(), body);
    }
}
