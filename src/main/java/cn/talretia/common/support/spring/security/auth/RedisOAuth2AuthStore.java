/*
 * Stores OAuth2 authorizations in Redis under three key families: the authorization by id, each
 * token value pointing to its id, and a per-principal sorted set of ids scored by expiry time. The
 * authorization and token keys share a TTL taken from the latest token expiry, so they expire on
 * their own. Token lookups go from token key to id to authorization, and principal lookups first
 * prune expired ids from the set.
 */
package cn.talretia.common.support.spring.security.auth;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;

/**
 * Redis 授权存储
 */
public class RedisOAuth2AuthStore implements OAuth2AuthorizationServicePlus {
    private static final String AUTH = "oauth2:auth:";
    private static final String TOKEN = "oauth2:token:";
    private static final String PRINCIPAL = "oauth2:principal:";
    /**
     * The store's own template uses string keys; values use the template's default JDK
     * serialization, so stored authorizations must be serializable.
     */
    private final RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();

    public RedisOAuth2AuthStore(RedisConnectionFactory connectionFactory) {
        this.redisTemplate.setConnectionFactory(connectionFactory);
        this.redisTemplate.setKeySerializer(RedisSerializer.string());
        // The template is not a Spring bean, so its initialization callback is called here by
        // hand.
        this.redisTemplate.afterPropertiesSet();
    }

    @Override
    public void save(OAuth2Authorization authorization) {
        String id = authorization.getId();
        // The TTL comes from the later of the access and refresh expiries, e.g. access expiring in
        // 2 hours and refresh in 30 days gives 30 days; orElseThrow fails when the authorization
        // holds neither token.
        Instant expiresAt = tokens(authorization).map(OAuth2Token::getExpiresAt).max(Instant::compareTo).orElseThrow();
        Duration ttl = Duration.between(Instant.now(), expiresAt);
        this.redisTemplate.opsForValue().set(AUTH + id, authorization, ttl);
        // Each token value maps back to the authorization id, with the same TTL.
        tokens(authorization).forEach(token -> this.redisTemplate.opsForValue().set(TOKEN + token.getTokenValue(), id, ttl));
        String principalKey = PRINCIPAL + authorization.getPrincipalName();
        // The score is the expiry in epoch milliseconds, which findByPrincipalName uses to drop
        // expired ids.
        this.redisTemplate.opsForZSet().add(principalKey, id, expiresAt.toEpochMilli());
        // The shared principal set's TTL only ever grows, so it outlives its longest-lived member;
        // a set without a TTL reports a negative value and so receives one.
        if (this.redisTemplate.getExpire(principalKey) < ttl.getSeconds()) {
            this.redisTemplate.expire(principalKey, ttl);
        }
    }

    @Override
    public void remove(OAuth2Authorization authorization) {
        // Deletes the token keys and the authorization key in one call, then removes the id from
        // the principal set.
        this.redisTemplate.delete(Stream.concat(tokens(authorization).map(token -> TOKEN + token.getTokenValue()), Stream.of(AUTH + authorization.getId())).toList());
        this.redisTemplate.opsForZSet().remove(PRINCIPAL + authorization.getPrincipalName(), authorization.getId());
    }

    @Override
    public OAuth2Authorization findById(String id) {
        return (OAuth2Authorization) this.redisTemplate.opsForValue().get(AUTH + id);
    }

    @Override
    public OAuth2Authorization findByToken(String token, OAuth2TokenType tokenType) {
        Object id = this.redisTemplate.opsForValue().get(TOKEN + token);
        // Follows token to id to authorization; a token key whose authorization entry is already
        // gone yields null.
        OAuth2Authorization authorization = id == null ? null : findById((String) id);
        OAuth2Authorization.Token<?> found = authorization == null ? null : authorization.getToken(token);
        // The token must still be part of the authorization and, when a type is given, match it:
        // an access token counts as ACCESS_TOKEN, and any other token as REFRESH_TOKEN.
        return found != null && (tokenType == null || tokenType.equals(found.getToken() instanceof OAuth2AccessToken
                ? OAuth2TokenType.ACCESS_TOKEN : OAuth2TokenType.REFRESH_TOKEN)) ? authorization : null;
    }

    @Override
    public List<OAuth2Authorization> findByPrincipalName(String principalName) {
        String key = PRINCIPAL + principalName;
        // Ids whose score, the expiry in milliseconds, is at or before now are removed first.
        this.redisTemplate.opsForZSet().removeRangeByScore(key, 0, System.currentTimeMillis());
        // The remaining ids come back in ascending expiry order; ids whose authorization key is
        // gone are filtered out.
        return this.redisTemplate.opsForZSet().range(key, 0, -1).stream()
                .map(id -> findById((String) id)).filter(Objects::nonNull).toList();
    }

    /**
     * Yields the access token and then the refresh token, skipping any that are absent.
     */
    private static Stream<OAuth2Token> tokens(OAuth2Authorization authorization) {
        return Stream.of(authorization.getAccessToken(), authorization.getRefreshToken()).filter(Objects::nonNull).map(OAuth2Authorization.Token::getToken);
    }
}
