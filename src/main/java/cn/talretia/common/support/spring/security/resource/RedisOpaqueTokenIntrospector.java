package cn.talretia.common.support.spring.security.resource;

import cn.talretia.common.support.spring.security.auth.OAuth2AuthorizationServicePlus;

import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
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
        throw new UnsupportedOperationException("TODO");
    }
}
