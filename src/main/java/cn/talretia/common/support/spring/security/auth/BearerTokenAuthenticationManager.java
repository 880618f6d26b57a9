package cn.talretia.common.support.spring.security.auth;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * Bearer 令牌认证
 */
public class BearerTokenAuthenticationManager implements AuthenticationManager {
    private final OAuth2AuthorizationServicePlus authorizationService;

    public BearerTokenAuthenticationManager(OAuth2AuthorizationServicePlus authorizationService) {
        this.authorizationService = authorizationService;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        throw new UnsupportedOperationException("TODO");
    }
}
