/*
 * Sets up Spring Security for a stateless resource server that checks opaque bearer tokens against
 * an introspection endpoint. The WebSecurityCustomizer takes static-resource paths out of the
 * filter chain entirely. The SecurityFilterChain applies path rules from an optional
 * ResourceAuthProvider bean and requires authentication for every other request. Both 401 and 403
 * failures go to the DefaultOAuth2ExceptionRenderer bean, which writes the body through message
 * converters. The introspector bean is created only when no other OpaqueTokenIntrospector exists,
 * and filterChain accepts whichever one is present.
 */
package cn.talretia.autoconfigure.spring;

import cn.talretia.autoconfigure.spring.properties.CommonProperties;
import cn.talretia.common.support.spring.ResourceAuthProvider;
import cn.talretia.common.support.spring.security.DefaultOAuth2ExceptionRenderer;
import cn.talretia.common.support.spring.security.resource.SpringOpaqueTokenIntrospectorPlus;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.boot.autoconfigure.security.oauth2.resource.OAuth2ResourceServerProperties;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcProperties;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AnonymousAuthenticationProvider;
import org.springframework.security.config.annotation.web.WebSecurityConfigurer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector;
import org.springframework.security.oauth2.server.resource.web.DefaultBearerTokenResolver;
import org.springframework.security.web.SecurityFilterChain;

@EnableWebSecurity
@ConditionalOnClass(WebSecurityConfigurer.class)
@AutoConfigureAfter(OAuth2AuthorizationAutoConfig.class)
@Configuration
public class OAuth2ResourceAutoConfig {
    /**
     * 不走spring filter chain
     */
    @Bean
    public WebSecurityCustomizer webSecurityCustomizer(WebMvcProperties webMvcProperties) {
        // The lambda runs when WebSecurity is built, so the static path pattern is read then.
        // Ignored paths bypass every security filter, not just authorization.
        return (web) -> {
            String staticPathPattern = webMvcProperties.getStaticPathPattern();
            web.ignoring().requestMatchers("/static/**", "/webjars/**", "/favicon.ico");
            if (!"/**".equals(staticPathPattern)) {
                web.ignoring().requestMatchers(staticPathPattern);
            }
        };
    }

    @Bean
    public DefaultOAuth2ExceptionRenderer oauth2ExceptionRenderer(CommonProperties commonProperties, MessageSource messageSource, HttpMessageConverters messageConverters) {
        return new DefaultOAuth2ExceptionRenderer(commonProperties.isShowRealError(), messageSource, messageConverters);
    }

    /**
     * Backs off when any OpaqueTokenIntrospector bean already exists, so a user-defined
     * introspector replaces this one and is the one filterChain receives.
     */
    @Bean
    @ConditionalOnMissingBean(OpaqueTokenIntrospector.class)
    public SpringOpaqueTokenIntrospectorPlus opaqueTokenIntrospector(OAuth2ResourceServerProperties properties) {
        // The URI and client credentials come from Spring Boot's opaque-token resource-server
        // properties and are passed through unchanged, with no check here for unset values.
        OAuth2ResourceServerProperties.Opaquetoken opaqueToken = properties.getOpaquetoken();
        return new SpringOpaqueTokenIntrospectorPlus(opaqueToken.getIntrospectionUri(), opaqueToken.getClientId(), opaqueToken.getClientSecret());
    }

    @Order(Integer.MAX_VALUE)
    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http,
                                           OpaqueTokenIntrospector opaqueTokenIntrospector,
                                           DefaultOAuth2ExceptionRenderer oauth2ExceptionRenderer,
                                           @Autowired(required = false)ResourceAuthProvider resourceAuthProvider) throws Exception {
        String[] noNeedAuths;
        Map<String, String[]> needAuths;
        // With no ResourceAuthProvider bean, both rule sets are empty and the only rule left is
        // that every request must be authenticated.
        if (resourceAuthProvider != null) {
            noNeedAuths = resourceAuthProvider.getResourcesWithoutAuth();
            needAuths = resourceAuthProvider.getResourcesWithAuth();
        } else {
            noNeedAuths = new String[0];
            needAuths = new HashMap<>();
        }

        //匹配路径
        http.securityMatcher("/**").authorizeHttpRequests(requestConfig -> {
            // Request matchers are checked in registration order and the first match wins.
            // Permit-all paths therefore beat authority rules, so a path listed in both is public.
            // Authority rules follow the returned map's iteration order, which matters when their
            // patterns overlap.
            for (String noNeedAuth : noNeedAuths) {
                requestConfig.requestMatchers(noNeedAuth).permitAll();
            }
            for (Map.Entry<String, String[]> entity : needAuths.entrySet()) {
                // The key is a path pattern and the value lists authorities. A request passes if
                // its authentication holds any one of them.
                requestConfig.requestMatchers(entity.getKey()).hasAnyAuthority(entity.getValue());
            }
            // This must be registered last, because Spring Security rejects further matchers after
            // anyRequest.
            requestConfig.anyRequest().authenticated();
        });
        //匿名权限
        http.authenticationProvider(new AnonymousAuthenticationProvider("default"));
        //无状态
        http.sessionManagement(smConfig -> smConfig.sessionCreationPolicy(SessionCreationPolicy.STATELESS));
        //关闭csrf
        http.csrf(AbstractHttpConfigurer::disable);

        DefaultBearerTokenResolver defaultBearerTokenResolver = new DefaultBearerTokenResolver();
        // Besides the Authorization header, a token is accepted from the access_token query
        // parameter or a form-encoded body parameter. The resolver rejects a request that presents
        // a token in more than one place.
        defaultBearerTokenResolver.setAllowUriQueryParameter(Boolean.TRUE);
        defaultBearerTokenResolver.setAllowFormEncodedBodyParameter(Boolean.TRUE);

        //资源服务器配置
        http.oauth2ResourceServer(resourceConfig -> resourceConfig
                .accessDeniedHandler((httpServletRequest, httpServletResponse, accessDeniedException) ->
                        oauth2ExceptionRenderer.writeWithMessageConverters(httpServletRequest, httpServletResponse, HttpStatus.FORBIDDEN, "NO_AUTH", accessDeniedException)
                )
                .authenticationEntryPoint((httpServletRequest, httpServletResponse, authException) ->
                        oauth2ExceptionRenderer.writeWithMessageConverters(httpServletRequest, httpServletResponse, HttpStatus.UNAUTHORIZED, "NOT_LOGIN_OR_LOGIN_ERROR", authException)
                )
                .bearerTokenResolver(defaultBearerTokenResolver)
                .opaqueToken(opaqueTokenConfig -> opaqueTokenConfig.introspector(opaqueTokenIntrospector))
        );
        // A missing or invalid token reaches the entry point and is rendered as 401 with
        // NOT_LOGIN_OR_LOGIN_ERROR. An authenticated request lacking the required authority
        // reaches the access-denied handler and is rendered as 403 with NO_AUTH.
        return http.build();
    }
}
