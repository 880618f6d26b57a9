package cn.talretia.common.support.spring.security.auth;

import java.util.List;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;

/**
 * Redis 授权存储
 */
public class RedisOAuth2AuthStore implements OAuth2AuthorizationServicePlus {
    private final RedisConnectionFactory connectionFactory;

    public RedisOAuth2AuthStore(RedisConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public void save(OAuth2Authorization authorization) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void remove(OAuth2Authorization authorization) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public OAuth2Authorization findById(String id) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public OAuth2Authorization findByToken(String token, OAuth2TokenType tokenType) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public List<OAuth2Authorization> findByPrincipalName(String principalName) {
        throw new UnsupportedOperationException("TODO");
    }
}
