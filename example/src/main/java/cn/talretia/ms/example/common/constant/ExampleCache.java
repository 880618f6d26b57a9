/*
 * Defines the example's Redis caches as enum constants; Enum.name() supplies Cache.name(), and
 * each constant carries its own time-to-live.
 */
package cn.talretia.ms.example.common.constant;

import cn.talretia.common.feature.redis.Cache;

import java.time.Duration;

public enum ExampleCache implements Cache {
    TOKEN_CACHE(Duration.ofMinutes(30)),
    PEM_CACHE(Duration.ofHours(12)),
    ;

    private final Duration expire;

    ExampleCache(Duration expire) {
        this.expire = expire;
    }

    @Override
    public Duration getExpire() {
        return this.expire;
    }
}
