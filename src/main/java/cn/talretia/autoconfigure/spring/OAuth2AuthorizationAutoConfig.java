/*
 * Sets up an OAuth2 authorization server inside a separate, highest-precedence security filter
 * chain that covers only the OAuth2, OIDC connect and userinfo paths. A Redis-backed authorization
 * store is created once and shared by the token endpoint providers, the bearer-token filter and
 * the opaque token introspector, so tokens issued here can be checked against the same records. In
 * the token endpoint, the default client-credentials and refresh-token providers are swapped for
 * custom ones. Every error path goes through DefaultOAuth2ExceptionRenderer with an HTTP status
 * and code chosen in this class.
 */
package cn.talretia.autoconfigure.spring;

import cn.talretia.autoconfigure.spring.properties.CommonProperties;
import cn.talretia.common.support.spring.security.DefaultOAuth2ExceptionRenderer;
import cn.talretia.common.support.spring.security.auth.BearerTokenAuthenticationManager;
import cn.talretia.common.support.spring.security.auth.ClientExtInfoExtractor;
import cn.talretia.common.support.spring.security.auth.ClientScopeConverter;
import cn.talretia.common.support.spring.security.auth.DefaultLoginSuccessHandler;
import cn.talretia.common.support.spring.security.auth.OAuth2AuthorizationServicePlus;
import cn.talretia.common.support.spring.security.auth.OAuth2ClientCredentialsAuthenticationProviderPlus;
import cn.talretia.common.support.spring.security.auth.OAuth2RefreshTokenAuthenticationProviderPlus;
import cn.talretia.common.support.spring.security.auth.RedisOAuth2AuthStore;
import cn.talretia.common.support.spring.security.resource.RedisOpaqueTokenIntrospector;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ListIterator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationConsentService;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2ClientCredentialsAuthenticationProvider;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2RefreshTokenAuthenticationProvider;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configurers.OAuth2AuthorizationServerConfigurer;
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings;
import org.springframework.security.oauth2.server.authorization.token.DelegatingOAuth2TokenGenerator;
import org.springframework.security.oauth2.server.authorization.token.OAuth2AccessTokenGenerator;
import org.springframework.security.oauth2.server.authorization.token.OAuth2RefreshTokenGenerator;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator;
import org.springframework.security.oauth2.server.resource.web.authentication.BearerTokenAuthenticationFilter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.logout.LogoutFilter;

/**
 * The condition matches when yqfw.auth-server-enable is present and not equal to "false", so
 * leaving the property out disables every bean here.
 */
@Configuration
@EnableWebSecurity
@ConditionalOnProperty(prefix = "yqfw", name = {"auth-server-enable"})
public class OAuth2AuthorizationAutoConfig {

    // HIGHEST_PRECEDENCE makes this chain match before other SecurityFilterChain beans. Because of
    // the securityMatcher below, requests on other paths fall through to the other chains.
    // clientScopeConverter and clientExtInfoExtractor may be null and are passed on to the
    // client-credentials provider as they are.
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public SecurityFilterChain authorizationServerSecurityFilterChain(HttpSecurity http,
                                                                      RegisteredClientRepository registeredClientRepository,
                                                                      OAuth2AuthorizationServicePlus oauth2AuthorizationService,
                                                                      OAuth2AuthorizationConsentService oauth2AuthorizationConsentService,
                                                                      AuthorizationServerSettings authorizationServerSettings,
                                                                      DefaultOAuth2ExceptionRenderer oauth2ExceptionRenderer,
                                                                      Jackson2ObjectMapperBuilder jackson2ObjectMapperBuilder,
                                                                      OAuth2TokenGenerator<? extends OAuth2Token> tokenGenerator,
                                                                      @Autowired(required = false) ClientScopeConverter clientScopeConverter,
                                                                      @Autowired(required = false) ClientExtInfoExtractor clientExtInfoExtractor,
                                                                      CommonProperties commonProperties) throws Exception {
        // This mapper is used only by the access-token success handler. The converters elsewhere
        // build their own.
        ObjectMapper objectMapper = jackson2ObjectMapperBuilder.build();
        // Passing the repository, services and settings here means the configurer uses these
        // instances instead of looking them up itself.
        http.with(new OAuth2AuthorizationServerConfigurer(), authorizationServerConfigurer ->
                authorizationServerConfigurer
                        .registeredClientRepository(registeredClientRepository)
                        .authorizationService(oauth2AuthorizationService)
                        .authorizationConsentService(oauth2AuthorizationConsentService)
                        .authorizationServerSettings(authorizationServerSettings)
                        .tokenEndpoint(tokenEndpointConfigurer -> tokenEndpointConfigurer
                                .authenticationProviders(authenticationProviders -> {
                                    // A ListIterator lets each provider be replaced in place with
                                    // set(), which swaps the element last returned by next().
                                    // Positions and all other providers stay unchanged.
                                    ListIterator<AuthenticationProvider> listIterator = authenticationProviders.listIterator();
                                    while (listIterator.hasNext()) {
                                        AuthenticationProvider authenticationProvider = listIterator.next();
                                        if (authenticationProvider instanceof OAuth2ClientCredentialsAuthenticationProvider) {
                                            // The new provider shares the authorization service
                                            // and token generator with the rest of the chain. The
                                            // multiple-login flag and reserved value from
                                            // CommonProperties are passed through as they are.
                                            listIterator.set(new OAuth2ClientCredentialsAuthenticationProviderPlus(oauth2AuthorizationService, tokenGenerator, clientScopeConverter, clientExtInfoExtractor, commonProperties.isMultipleLogin(), commonProperties.getMultipleLoginReserved()));
                                        } else if (authenticationProvider instanceof OAuth2RefreshTokenAuthenticationProvider) {
                                            listIterator.set(new OAuth2RefreshTokenAuthenticationProviderPlus(oauth2AuthorizationService, tokenGenerator));
                                        }
                                    }
                                })
                                .errorResponseHandler((request, response, exception) -> {
                                    // Token endpoint failures always get status 400 with the
                                    // OAuth2 error code. For example, a bad refresh token gives
                                    // 400 with "invalid_grant".
                                    OAuth2Error oauth2Error = ((OAuth2AuthenticationException) exception).getError();
                                    oauth2ExceptionRenderer.writeWithMessageConverters(request, response, HttpStatus.BAD_REQUEST, oauth2Error.getErrorCode(), exception);
                                })
                                .accessTokenResponseHandler(new DefaultLoginSuccessHandler(objectMapper))
                        )
                        .clientAuthentication(clientAuthConfig -> clientAuthConfig
                                .errorResponseHandler((request, response, exception) -> {
                                    OAuth2Error oauth2Error = ((OAuth2AuthenticationException) exception).getError();
                                    // Client authentication failures split by code.
                                    // "invalid_client" gets 401, and any other code, such as
                                    // "invalid_request", gets 400.
                                    if ("invalid_client".equals(oauth2Error.getErrorCode())) {
                                        oauth2ExceptionRenderer.writeWithMessageConverters(request, response, HttpStatus.UNAUTHORIZED, oauth2Error.getErrorCode(), exception);
                                    } else {
                                        oauth2ExceptionRenderer.writeWithMessageConverters(request, response, HttpStatus.BAD_REQUEST, oauth2Error.getErrorCode(), exception);
                                    }
                                })
                        )
        );

        // The filter checks bearer tokens through the same authorization service, so only tokens
        // held in the Redis store pass. Any failure is rendered as 401 with INVALID_TOKEN.
        BearerTokenAuthenticationFilter bearerTokenAuthenticationFilter = new BearerTokenAuthenticationFilter(new BearerTokenAuthenticationManager(oauth2AuthorizationService));
        bearerTokenAuthenticationFilter.setAuthenticationFailureHandler((request, response, exception) ->
                oauth2ExceptionRenderer.writeWithMessageConverters(request, response, HttpStatus.UNAUTHORIZED, "INVALID_TOKEN", exception)
        );

        // Only these paths use this chain. CSRF is off for them, and every matched request must be
        // authenticated.
        http.securityMatcher("/oauth2/**", "/connect/**", "/userinfo")
                .csrf(AbstractHttpConfigurer::disable)
                .authorizeHttpRequests(authRequestConfig -> authRequestConfig.anyRequest().authenticated())
                .addFilterAfter(bearerTokenAuthenticationFilter, LogoutFilter.class)
                .exceptionHandling(exceptionConfig -> exceptionConfig
                        .accessDeniedHandler((request, response, accessDeniedException) -> {
                            // An authenticated caller who is denied access gets 403 with
                            // NO_AUTH_OR_NO_ENDPOINT.
                            oauth2ExceptionRenderer.writeWithMessageConverters(request, response, HttpStatus.FORBIDDEN, "NO_AUTH_OR_NO_ENDPOINT", accessDeniedException);
                        })
                        .authenticationEntryPoint((request, response, authException) -> {
                            // A caller with no authentication gets 401 with
                            // NOT_LOGIN_OR_NO_ENDPOINT.
                            oauth2ExceptionRenderer.writeWithMessageConverters(request, response, HttpStatus.UNAUTHORIZED, "NOT_LOGIN_OR_NO_ENDPOINT", authException);
                        })
                );

        return http.build();
    }

    @Bean
    public AuthorizationServerSettings authorizationServerSettings() {
        // The default settings use standard endpoint paths such as /oauth2/token,
        // /connect/register and /userinfo, and these fall inside the securityMatcher above.
        return AuthorizationServerSettings.builder().build();
    }

    @Bean
    public RedisOpaqueTokenIntrospector opaqueTokenIntrospector(OAuth2AuthorizationServicePlus authorizationService) {
        // The introspector reads tokens from the same authorization service bean, so introspection
        // sees what the token endpoint stored.
        return new RedisOpaqueTokenIntrospector(authorizationService);
    }

    @Bean
    public OAuth2AuthorizationServicePlus authorizationService(RedisConnectionFactory connectionFactory) {
        // One Redis store backs the filter chain, the bearer-token manager and the introspector,
        // since each of them takes this bean.
        return new RedisOAuth2AuthStore(connectionFactory);
    }

    @Bean
    public OAuth2TokenGenerator<? extends OAuth2Token> tokenGenerator() {
        // The delegating generator tries each generator in order and returns the first non-null
        // token. The access-token generator only produces reference (opaque) tokens, and the
        // refresh generator only handles the refresh-token type.
        return new DelegatingOAuth2TokenGenerator(
                new OAuth2AccessTokenGenerator(), new OAuth2RefreshTokenGenerator());
    }

}
