package cn.talretia.common.feature.redis;

import java.util.function.Supplier;

/**
 * 缓存读取：不存在时加载并按缓存的过期时间存入
 */
public interface RedisHelper {
    <T> T get(Cache cache, String key, Supplier<T> loader);
}
