/*
 * Generates 64-bit ids from the milliseconds since a configurable epoch, a data center id, a
 * worker id and a per-millisecond sequence. nextId is synchronized, so one instance hands out
 * unique, increasing ids across threads. It fails if the clock goes backwards, and it waits for
 * the next millisecond once 4096 ids have been issued in one.
 */
package cn.talretia.common.support.hibernate.persistence.id;

import java.time.LocalDate;
import java.time.ZoneId;

/**
 * 雪花算法：41位毫秒时间 + 5位数据中心 + 5位机器 + 12位序列
 */
public class SnowflakeIdWorker {
    private static final long DATA_CENTER_ID_BITS = 5L;
    private static final long WORKER_ID_BITS = 5L;
    private static final long SEQUENCE_BITS = 12L;
    /**
     * Equals 31, so both the data center id and the worker id must fit in five bits.
     */
    private static final long MAX_ID = ~(-1L << WORKER_ID_BITS);
    private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

    private final long epoch;
    private final long dataCenterId;
    private final long workerId;
    private long sequence = 0L;
    private long lastTimestamp = -1L;

    public SnowflakeIdWorker(String epoch, long dataCenterId, long workerId) {
        if (dataCenterId > MAX_ID || dataCenterId < 0) {
            throw new IllegalArgumentException("dataCenterId must be between 0 and " + MAX_ID);
        }
        if (workerId > MAX_ID || workerId < 0) {
            throw new IllegalArgumentException("workerId must be between 0 and " + MAX_ID);
        }
        // The epoch is an ISO date (yyyy-MM-dd) taken at midnight in the system zone; null uses a
        // fixed default day.
        LocalDate start = epoch == null ? LocalDate.of(2020, 1, 1) : LocalDate.parse(epoch);
        this.epoch = start.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        this.dataCenterId = dataCenterId;
        this.workerId = workerId;
    }

    public synchronized long nextId() {
        long timestamp = System.currentTimeMillis();
        if (timestamp < this.lastTimestamp) {
            throw new IllegalStateException("Clock moved backwards " + (this.lastTimestamp - timestamp) + " ms");
        }
        if (timestamp == this.lastTimestamp) {
            this.sequence = (this.sequence + 1) & SEQUENCE_MASK;
            // The sequence wrapped from 4095 to 0, so spin until the clock reaches the next
            // millisecond.
            if (this.sequence == 0) {
                while (timestamp <= this.lastTimestamp) {
                    timestamp = System.currentTimeMillis();
                }
            }
        } else {
            this.sequence = 0L;
        }
        this.lastTimestamp = timestamp;
        // E.g. 1000 ms after the epoch, data center 1, worker 2 and sequence 3 give
        // (1000<<22)|(1<<17)|(2<<12)|3 = 4194443267.
        return ((timestamp - this.epoch) << (DATA_CENTER_ID_BITS + WORKER_ID_BITS + SEQUENCE_BITS))
                | (this.dataCenterId << (WORKER_ID_BITS + SEQUENCE_BITS))
                | (this.workerId << SEQUENCE_BITS)
                | this.sequence;
    }
}
