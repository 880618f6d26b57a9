/*
 * Read-through cache over RedisTemplate: get looks up "<cache name>:<key>", e.g.
 * "TOKEN_CACHE:abc", and on a miss load re-checks Redis, calls the loader and stores a non-null
 * result with the cache's expiry. load is protected so subclasses can wrap it, as RedissonStrange
 * does with a lock.
 */
package cn.talretia.common.feature.redis;

import java.util.function.Supplier;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * 基于RedisTemplate的缓存实现
 */
public class RedisTemplateStrange implements RedisHelper {
    protected final RedisTemplate<String, Object> redisTemplate;
    protected final RedisTemplate<String, String> stringRedisTemplate;

    public RedisTemplateStrange(RedisTemplate<String, Object> redisTemplate, RedisTemplate<String, String> stringRedisTemplate) {
        this.redisTemplate = redisTemplate;
        this.stringRedisTemplate = stringRedisTemplate;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Cache cache, String key, Supplier<T> loader) {
        // Without a cache definition nothing is cached and the loader runs every time.
        if (cache == null) {
            return loader.get();
        }
        String cacheKey = cache.name() + ":" + key;
        T value = (T) this.redisTemplate.opsForValue().get(cacheKey);
        if (value == null) {
            value = this.load(cacheKey, cache, loader);
        }
        return value;
    }

    /**
     * 加载并存入缓存
     */
    @SuppressWarnings("unchecked")
    protected <T> T load(String cacheKey, Cache cache, Supplier<T> loader) {
        T value = (T) this.redisTemplate.opsForValue().get(cacheKey);
        if (value == null) {
            value = loader.get();
            // Null results are not stored, so a loader that returns null runs again on every get.
            if (value != null) {
                this.redisTemplate.opsForValue().set(cacheKey, value, cache.getExpire());
            }
        }
        return value;
    }
}
