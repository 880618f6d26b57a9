/*
 * Enum constants satisfy name() through Enum itself; getExpire sets each entry's lifetime.
 */
package cn.talretia.common.feature.redis;

import java.time.Duration;

/**
 * 缓存定义，由应用的*Cache枚举实现
 */
public interface Cache {
    String name();

    Duration getExpire();
}
