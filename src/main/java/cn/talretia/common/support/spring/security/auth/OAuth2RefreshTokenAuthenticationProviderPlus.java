package cn.talretia.common.support.spring.security.auth;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator;

/**
 * refresh_token 授权：新的访问令牌，刷新令牌保留
 */
public class OAuth2RefreshTokenAuthenticationProviderPlus implements AuthenticationProvider {
    private final OAuth2AuthorizationServicePlus authorizationService;
    private final OAuth2TokenGenerator<? extends OAuth2Token> tokenGenerator;

    public OAuth2RefreshTokenAuthenticationProviderPlus(OAuth2AuthorizationServicePlus authorizationService,
                                                        OAuth2TokenGenerator<? extends OAuth2Token> tokenGenerator) {
        this.authorizationService = authorizationService;
        this.tokenGenerator = tokenGenerator;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public boolean supports(Class<?> authentication) {
        throw new UnsupportedOperationException("TODO");
    }
}
