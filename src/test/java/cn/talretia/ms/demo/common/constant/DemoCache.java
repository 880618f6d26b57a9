/*
 * Names two Redis caches, each with its expiry, through the library's Cache interface.
 */
package cn.talretia.ms.demo.common.constant;

import cn.talretia.common.feature.redis.Cache;

import java.time.Duration;

public enum DemoCache implements Cache {
    TEST_CACHE(Duration.ofSeconds(60)),
    TOKEN_CACHE(Duration.ofSeconds(30)),
    ;

    /**
     * Time-to-live returned by getExpire.
     */
    private final Duration expire;

    DemoCache(Duration expire) {
        this.expire = expire;
    }

    @Override
    public Duration getExpire() {
        return this.expire;
    }
}
