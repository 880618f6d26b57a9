/*
 * Authenticates bearer tokens by delegating to Spring's OpaqueTokenAuthenticationProvider, whose
 * introspector is built from the given authorization service.
 */
package cn.talretia.common.support.spring.security.auth;

import cn.talretia.common.support.spring.security.resource.RedisOpaqueTokenIntrospector;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.server.resource.authentication.OpaqueTokenAuthenticationProvider;

/**
 * Bearer 令牌认证
 */
public class BearerTokenAuthenticationManager implements AuthenticationManager {
    private final OpaqueTokenAuthenticationProvider provider;

    public BearerTokenAuthenticationManager(OAuth2AuthorizationServicePlus authorizationService) {
        this.provider = new OpaqueTokenAuthenticationProvider(new RedisOpaqueTokenIntrospector(authorizationService));
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        // Returns whatever the provider produces; a failed introspection surfaces as the
        // provider's authentication exception.
        return this.provider.authenticate(authentication);
    }
}
