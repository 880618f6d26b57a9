/*
 * Resolves a bearer token locally by looking it up as an access token in the authorization store,
 * without calling a remote introspection endpoint. The stored authorization then becomes an
 * authenticated principal. The store lookup alone decides whether the token is valid. The token's
 * own data supplies the scope, issue and expiry claims and the granted authorities.
 */
package cn.talretia.common.support.spring.security.resource;

import cn.talretia.common.support.spring.security.auth.OAuth2AuthorizationServicePlus;

import java.util.HashMap;
import java.util.Map;

import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.resource.introspection.BadOpaqueTokenException;
import org.springframework.security.oauth2.server.resource.introspection.OAuth2IntrospectionAuthenticatedPrincipal;
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector;

/**
 * 从授权存储检查访问令牌
 */
public class RedisOpaqueTokenIntrospector implements OpaqueTokenIntrospector {
    private final OAuth2AuthorizationServicePlus authorizationService;

    public RedisOpaqueTokenIntrospector(OAuth2AuthorizationServicePlus authorizationService) {
        this.authorizationService = authorizationService;
    }

    @Override
    public OAuth2AuthenticatedPrincipal introspect(String token) {
        OAuth2Authorization authorization = this.authorizationService.findByToken(token, OAuth2TokenType.ACCESS_TOKEN);
        // An unknown token and a token whose stored access token is no longer active, for example
        // expired or invalidated, are rejected the same way, so callers cannot tell the two apart.
        if (authorization == null || !authorization.getAccessToken().isActive()) {
            throw new BadOpaqueTokenException("Invalid token");
        }
        OAuth2AccessToken accessToken = authorization.getAccessToken().getToken();
        // The attributes are copied into a new map so the claims below can be added without
        // changing the authorization's own attributes; the keys put below replace any stored
        // attribute of the same name.
        Map<String, Object> attributes = new HashMap<>(authorization.getAttributes());
        OAuth2AuthorizationRequest authorizationRequest = authorization.getAttribute(OAuth2AuthorizationRequest.class.getName());
        // client_id comes from the saved authorization request when one exists, otherwise it falls
        // back to the principal name.
        attributes.put("client_id", authorizationRequest != null ? authorizationRequest.getClientId() : authorization.getPrincipalName());
        attributes.put("scope", accessToken.getScopes());
        attributes.put("iat", accessToken.getIssuedAt());
        attributes.put("exp", accessToken.getExpiresAt());
        // Each scope becomes an authority with the SCOPE_ prefix, so scopes read and write yield
        // SCOPE_read and SCOPE_write.
        return new OAuth2IntrospectionAuthenticatedPrincipal(authorization.getPrincipalName(), attributes,
                AuthorityUtils.createAuthorityList(accessToken.getScopes().stream().map("SCOPE_"::concat).toList()));
    }
}
