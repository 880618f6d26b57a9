/*
 * Supplies the Quartz listeners that chain one job's completion to another.
 */
package cn.talretia.common.support.quartz;

import org.quartz.listeners.JobChainingJobListener;

/**
 * 任务链提供者
 */
public interface JobChainProvider {
    JobChainingJobListener[] loadAllJobChaining();
}
