package cn.talretia.common.support.spring.security.resource;

import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector;

/**
 * 远程令牌检查 (RFC 7662)
 */
public class SpringOpaqueTokenIntrospectorPlus implements OpaqueTokenIntrospector {
    private final String introspectionUri;
    private final String clientId;
    private final String clientSecret;

    public SpringOpaqueTokenIntrospectorPlus(String introspectionUri, String clientId, String clientSecret) {
        this.introspectionUri = introspectionUri;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    @Override
    public OAuth2AuthenticatedPrincipal introspect(String token) {
        throw new UnsupportedOperationException("TODO");
    }
}
