/*
 * Builds business numbers by joining the configured special prefix, the caller's prefix and a
 * snowflake id, e.g. "S" + "ORD" + 12345 gives "SORD12345".
 */
package cn.talretia.common.support;

import cn.talretia.common.support.hibernate.persistence.id.SnowflakeIdWorker;

/**
 * 业务编号生成
 */
public class NumberGenHelper {
    private final String specialPrefix;
    private final SnowflakeIdWorker snowflakeIdWorker;

    public NumberGenHelper(String specialPrefix, SnowflakeIdWorker snowflakeIdWorker) {
        this.specialPrefix = specialPrefix;
        this.snowflakeIdWorker = snowflakeIdWorker;
    }

    public String nextNo(String prefix) {
        return this.specialPrefix + prefix + this.snowflakeIdWorker.nextId();
    }
}
