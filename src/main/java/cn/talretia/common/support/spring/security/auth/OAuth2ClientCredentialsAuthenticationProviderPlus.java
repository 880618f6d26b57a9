/*
 * Handles client_credentials grants. It checks that the client may use this grant and every
 * requested scope, optionally converts the scopes and gathers extra attributes, then issues tokens
 * through OAuth2RefreshTokenAuthenticationProviderPlus.issue, which also saves the authorization.
 * Afterwards it trims the principal's stored authorizations, removing those at the front of the
 * returned list so only a set number remain.
 */
package cn.talretia.common.support.spring.security.auth;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2ErrorCodes;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AccessTokenAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2ClientAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2ClientCredentialsAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator;

/**
 * client_credentials 授权
 */
public class OAuth2ClientCredentialsAuthenticationProviderPlus implements AuthenticationProvider {
    private final OAuth2AuthorizationServicePlus authorizationService;
    private final OAuth2TokenGenerator<? extends OAuth2Token> tokenGenerator;
    /**
     * Optional; when null, the requested scopes are granted as given.
     */
    private final ClientScopeConverter clientScopeConverter;
    /**
     * Optional; when null, no extra attributes are stored on the authorization.
     */
    private final ClientExtInfoExtractor clientExtInfoExtractor;
    /**
     * When false, only the last authorization in the list is kept; when true,
     * multipleLoginReserved of them are kept.
     */
    private final boolean multipleLogin;
    private final int multipleLoginReserved;

    public OAuth2ClientCredentialsAuthenticationProviderPlus(OAuth2AuthorizationServicePlus authorizationService,
            OAuth2TokenGenerator<? extends OAuth2Token> tokenGenerator, ClientScopeConverter clientScopeConverter,
            ClientExtInfoExtractor clientExtInfoExtractor, boolean multipleLogin, int multipleLoginReserved) {
        this.authorizationService = authorizationService;
        this.tokenGenerator = tokenGenerator;
        this.clientScopeConverter = clientScopeConverter;
        this.clientExtInfoExtractor = clientExtInfoExtractor;
        this.multipleLogin = multipleLogin;
        this.multipleLoginReserved = multipleLoginReserved;
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        OAuth2ClientCredentialsAuthenticationToken grant = (OAuth2ClientCredentialsAuthenticationToken) authentication;
        OAuth2ClientAuthenticationToken clientPrincipal = (OAuth2ClientAuthenticationToken) grant.getPrincipal();
        RegisteredClient client = clientPrincipal.getRegisteredClient();
        // A client not registered for client_credentials is rejected with unauthorized_client.
        if (!client.getAuthorizationGrantTypes().contains(AuthorizationGrantType.CLIENT_CREDENTIALS)) {
            throw new OAuth2AuthenticationException(OAuth2ErrorCodes.UNAUTHORIZED_CLIENT);
        }
        // Requested scopes must be a subset of the registered ones; an empty request passes this
        // check.
        if (!client.getScopes().containsAll(grant.getScopes())) {
            throw new OAuth2AuthenticationException(OAuth2ErrorCodes.INVALID_SCOPE);
        }
        // The converted set, not the requested one, is what the token and the stored authorization
        // carry.
        Set<String> scopes = this.clientScopeConverter == null ? grant.getScopes() : this.clientScopeConverter.convert(client, grant.getScopes());
        Map<String, Object> extInfo = this.clientExtInfoExtractor == null ? Map.of() : this.clientExtInfoExtractor.extract(client);
        // A refresh token is issued only when the client is also registered for the refresh_token
        // grant; extInfo becomes the authorization's attributes.
        OAuth2AccessTokenAuthenticationToken result = OAuth2RefreshTokenAuthenticationProviderPlus.issue(this.authorizationService, this.tokenGenerator, grant, scopes,
                OAuth2Authorization.withRegisteredClient(client).principalName(clientPrincipal.getName()).authorizedScopes(scopes)
                        .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS).attributes(attributes -> attributes.putAll(extInfo)),
                client.getAuthorizationGrantTypes().contains(AuthorizationGrantType.REFRESH_TOKEN));
        // Read after saving, so the list includes the new authorization; with
        // RedisOAuth2AuthStore, expired ids are dropped first and the rest come ordered by expiry,
        // earliest first.
        List<OAuth2Authorization> authorizations = this.authorizationService.findByPrincipalName(clientPrincipal.getName());
        // Removes all but the last kept entries, e.g. 5 authorizations with a reserve of 3 remove
        // indexes 0 and 1; when the count is at or below the reserve, nothing is removed.
        for (int i = 0; i < authorizations.size() - (this.multipleLogin ? this.multipleLoginReserved : 1); i++) {
            this.authorizationService.remove(authorizations.get(i));
        }
        return result;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return OAuth2ClientCredentialsAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
