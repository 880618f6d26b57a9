/*
 * Routing data source whose lookup key is a per-thread value, set by use and removed by clear;
 * when no value is set, it falls back to the primary key given at construction.
 */
package cn.talretia.common.support.spring.data;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 动态数据源：当前线程指定的key，否则为主数据源
 */
public class DynamicRoutingDataSource extends AbstractRoutingDataSource {
    /**
     * Static, so every instance shares the same holder, but each thread sees only its own key.
     */
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    private final String primary;

    public DynamicRoutingDataSource(String primary) {
        this.primary = primary;
    }

    public static void use(String key) {
        CURRENT.set(key);
    }

    public static void clear() {
        CURRENT.remove();
    }

    /**
     * 当前线程指定的key
     */
    public static String current() {
        return CURRENT.get();
    }

    @Override
    protected Object determineCurrentLookupKey() {
        String key = CURRENT.get();
        // The returned key selects a target data source registered with the parent class.
        return key == null ? this.primary : key;
    }
}
