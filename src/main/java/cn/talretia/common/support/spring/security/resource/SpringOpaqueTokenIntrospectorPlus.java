/*
 * Checks tokens remotely through Spring's RFC 7662 introspector, which is built only when the
 * first token arrives and is then reused for all later calls. With no introspection URI
 * configured, every call fails as an invalid token.
 */
package cn.talretia.common.support.spring.security.resource;

import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.server.resource.introspection.BadOpaqueTokenException;
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector;
import org.springframework.security.oauth2.server.resource.introspection.SpringOpaqueTokenIntrospector;

/**
 * 远程令牌检查 (RFC 7662)
 */
public class SpringOpaqueTokenIntrospectorPlus implements OpaqueTokenIntrospector {
    private final String introspectionUri;
    private final String clientId;
    private final String clientSecret;
    /**
     * The delegate is built on first use; volatile makes the instance written by one thread
     * visible to other threads.
     */
    private volatile OpaqueTokenIntrospector delegate;

    public SpringOpaqueTokenIntrospectorPlus(String introspectionUri, String clientId, String clientSecret) {
        this.introspectionUri = introspectionUri;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    @Override
    public OAuth2AuthenticatedPrincipal introspect(String token) {
        // This is checked before any delegate is built, so a missing URI surfaces as
        // BadOpaqueTokenException rather than as an error from the builder.
        if (this.introspectionUri == null) {
            throw new BadOpaqueTokenException("No introspection uri");
        }
        if (this.delegate == null) {
            this.delegate = SpringOpaqueTokenIntrospector.withIntrospectionUri(this.introspectionUri)
                    .clientId(this.clientId).clientSecret(this.clientSecret).build();
        }
        return this.delegate.introspect(token);
    }
}
