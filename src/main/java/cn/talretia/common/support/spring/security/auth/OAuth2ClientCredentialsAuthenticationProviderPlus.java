package cn.talretia.common.support.spring.security.auth;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator;

/**
 * client_credentials 授权，支持范围转换、附加信息与多端登录控制
 */
public class OAuth2ClientCredentialsAuthenticationProviderPlus implements AuthenticationProvider {
    private final OAuth2AuthorizationServicePlus authorizationService;
    private final OAuth2TokenGenerator<? extends OAuth2Token> tokenGenerator;
    private final ClientScopeConverter clientScopeConverter;
    private final ClientExtInfoExtractor clientExtInfoExtractor;
    private final boolean multipleLogin;
    private final int multipleLoginReserved;

    public OAuth2ClientCredentialsAuthenticationProviderPlus(OAuth2AuthorizationServicePlus authorizationService,
                                                             OAuth2TokenGenerator<? extends OAuth2Token> tokenGenerator,
                                                             ClientScopeConverter clientScopeConverter,
                                                             ClientExtInfoExtractor clientExtInfoExtractor,
                                                             boolean multipleLogin, int multipleLoginReserved) {
        this.authorizationService = authorizationService;
        this.tokenGenerator = tokenGenerator;
        this.clientScopeConverter = clientScopeConverter;
        this.clientExtInfoExtractor = clientExtInfoExtractor;
        this.multipleLogin = multipleLogin;
        this.multipleLoginReserved = multipleLoginReserved;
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
