/*
 * Handles refresh_token grants and holds the issue routine that the client credentials provider
 * shares. A refresh is accepted only when the refresh token's stored authorization belongs to the
 * calling client and the token is still active. A new access token is then minted into a copy of
 * that authorization with its original scopes. issue builds the token context, generates the
 * tokens, saves the authorization and builds the token response.
 */
package cn.talretia.common.support.spring.security.auth;

import java.util.Set;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.ClaimAccessor;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2ErrorCodes;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AccessTokenAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationGrantAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2ClientAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2RefreshTokenAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.context.AuthorizationServerContextHolder;
import org.springframework.security.oauth2.server.authorization.token.DefaultOAuth2TokenContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator;

/**
 * refresh_token 授权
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
    public Authentication authenticate(Authentication authentication) {
        OAuth2RefreshTokenAuthenticationToken grant = (OAuth2RefreshTokenAuthenticationToken) authentication;
        // The type argument limits the match to refresh tokens, so an access token value presented
        // here finds nothing.
        OAuth2Authorization authorization = this.authorizationService.findByToken(grant.getRefreshToken(), OAuth2TokenType.REFRESH_TOKEN);
        // The client id check keeps one client from redeeming another client's refresh token; all
        // three failures give invalid_grant.
        if (authorization == null || !authorization.getRegisteredClientId().equals(((OAuth2ClientAuthenticationToken) grant.getPrincipal()).getRegisteredClient().getId())
                || !authorization.getRefreshToken().isActive()) {
            throw new OAuth2AuthenticationException(OAuth2ErrorCodes.INVALID_GRANT);
        }
        // With withRefreshToken false, the copied authorization keeps its existing refresh token,
        // which is returned again rather than replaced.
        return issue(this.authorizationService, this.tokenGenerator, grant, authorization.getAuthorizedScopes(),
                OAuth2Authorization.from(authorization), false);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return OAuth2RefreshTokenAuthenticationToken.class.isAssignableFrom(authentication);
    }

    /**
     * The caller supplies a builder that already holds the client, principal, scopes or
     * attributes; this method adds the tokens, saves the result and wraps it for the response.
     */
    static OAuth2AccessTokenAuthenticationToken issue(OAuth2AuthorizationServicePlus authorizationService, OAuth2TokenGenerator<? extends OAuth2Token> tokenGenerator,
            OAuth2AuthorizationGrantAuthenticationToken grant, Set<String> scopes, OAuth2Authorization.Builder builder,
            boolean withRefreshToken) {
        OAuth2ClientAuthenticationToken clientPrincipal = (OAuth2ClientAuthenticationToken) grant.getPrincipal();
        // One context builder serves both token types; only tokenType changes between the two
        // generate calls.
        DefaultOAuth2TokenContext.Builder context = DefaultOAuth2TokenContext.builder().registeredClient(clientPrincipal.getRegisteredClient())
                .principal(clientPrincipal).authorizationServerContext(AuthorizationServerContextHolder.getContext())
                .authorizedScopes(scopes).authorizationGrantType(grant.getGrantType()).authorizationGrant(grant);
        // The generated token supplies the value and timestamps, and is rewrapped as a bearer
        // OAuth2AccessToken that carries the granted scopes.
        OAuth2Token token = tokenGenerator.generate(context.tokenType(OAuth2TokenType.ACCESS_TOKEN).build());
        // The token's claims are kept in its metadata; the cast requires the generated token to
        // expose claims.
        builder.token(new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, token.getTokenValue(), token.getIssuedAt(), token.getExpiresAt(), scopes),
                metadata -> metadata.put(OAuth2Authorization.Token.CLAIMS_METADATA_NAME, ((ClaimAccessor) token).getClaims()));
        if (withRefreshToken) {
            // The cast requires the generator to return an OAuth2RefreshToken for this token type.
            builder.refreshToken((OAuth2RefreshToken) tokenGenerator.generate(context.tokenType(OAuth2TokenType.REFRESH_TOKEN).build()));
        }
        OAuth2Authorization authorization = builder.build();
        // Saved before the response is built, so the store can already find the returned tokens.
        authorizationService.save(authorization);
        // May be null when no refresh token was generated here and the builder held none.
        OAuth2Authorization.Token<OAuth2RefreshToken> refreshToken = authorization.getRefreshToken();
        // The authorization attributes, such as the client's extInfo, become the additional
        // parameters that DefaultLoginSuccessHandler writes into the token response.
        return new OAuth2AccessTokenAuthenticationToken(clientPrincipal.getRegisteredClient(), clientPrincipal,
                authorization.getAccessToken().getToken(), refreshToken == null ? null : refreshToken.getToken(), authorization.getAttributes());
    }
}
