/*
 * Serializes cache loads per key with a Redisson lock named "lock:" plus the cache key, so
 * concurrent misses on one key call the loader once: threads that get the lock later find the
 * value through the re-read in the parent load.
 */
package cn.talretia.common.feature.redis;

import java.util.function.Supplier;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 加载时使用Redisson分布式锁，并发时只加载一次
 */
public class RedissonStrange extends RedisTemplateStrange {
    private final RedissonClient redissonClient;

    public RedissonStrange(RedisTemplate<String, Object> redisTemplate, RedisTemplate<String, String> stringRedisTemplate, RedissonClient redissonClient) {
        super(redisTemplate, stringRedisTemplate);
        this.redissonClient = redissonClient;
    }

    @Override
    protected <T> T load(String cacheKey, Cache cache, Supplier<T> loader) {
        RLock lock = this.redissonClient.getLock("lock:" + cacheKey);
        lock.lock();
        try {
            return super.load(cacheKey, cache, loader);
        } finally {
            // Released in finally so a failing loader does not leave the key locked.
            lock.unlock();
        }
    }
}
