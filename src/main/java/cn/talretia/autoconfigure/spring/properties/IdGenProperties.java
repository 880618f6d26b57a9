/*
 * Holds the inputs of an ID generator under "yqfw.id-gen": a start-time string, data-center and
 * worker numbers, and a prefix string.
 */
package cn.talretia.autoconfigure.spring.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 雪花种子配置
 */
@ConfigurationProperties(prefix = "yqfw.id-gen")
public class IdGenProperties {
    /**
     * 雪花开始时间
     */
    private String epoch;
    /**
     * 数据中心
     */
    private long dataCenterId = 0L;
    /**
     * 机器标识
     */
    private long workerId = 0L;
    /**
     * ID前缀
     */
    private String specialPrefix = "";

    /**
     * epoch has no default, so it is null until yqfw.id-gen.epoch is set; it is kept as raw text
     * and not parsed here.
     */
    public String getEpoch() {
        return epoch;
    }

    /**
     * Both numeric ids default to 0 and are not range-checked here, so any long from configuration
     * is stored as-is.
     */
    public long getDataCenterId() {
        return dataCenterId;
    }

    public long getWorkerId() {
        return workerId;
    }

    /**
     * Starts non-null, so readers need no null check unless setSpecialPrefix is handed null.
     */
    public String getSpecialPrefix() {
        return specialPrefix;
    }

    public void setEpoch(final String epoch) {
        this.epoch = epoch;
    }

    public void setDataCenterId(final long dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public void setWorkerId(final long workerId) {
        this.workerId = workerId;
    }

    public void setSpecialPrefix(final String specialPrefix) {
        this.specialPrefix = specialPrefix;
    }
}
