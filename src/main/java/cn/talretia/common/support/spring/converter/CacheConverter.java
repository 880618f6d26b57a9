/*
 * Converts a cache name string to a constant of one of the registered enum classes, cast to Cache.
 * Classes are searched in the order they were added, and the first constant whose name() equals
 * the string is returned.
 */
package cn.talretia.common.support.spring.converter;

import cn.talretia.common.feature.redis.Cache;
import cn.talretia.common.utils.StringUtilPlus;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.convert.converter.Converter;

/**
 * 缓存名转换为应用*Cache枚举的常量
 */
public class CacheConverter implements Converter<String, Cache> {
    /**
     * Filled by addCacheClass; every entry must be an enum whose constants implement Cache for the
     * casts below to hold.
     */
    private final List<Class<?>> cacheClasses = new ArrayList<>();

    public void addCacheClass(Class<?> cacheClass) {
        this.cacheClasses.add(cacheClass);
    }

    @Override
    public Cache convert(String name) {
        // A blank name, as judged by StringUtilPlus.isBlank, converts to null and does not throw.
        if (StringUtilPlus.isBlank(name)) {
            return null;
        }
        for (Class<?> cacheClass : this.cacheClasses) {
            // getEnumConstants returns null for a non-enum class, so only enum classes belong in
            // the list.
            for (Object constant : cacheClass.getEnumConstants()) {
                if (((Cache) constant).name().equals(name)) {
                    return (Cache) constant;
                }
            }
        }
        // A non-blank name that matches no constant throws, and so does any name when no class has
        // been added.
        throw new IllegalArgumentException("Unknown cache: " + name);
    }
}
