/*
 * Supplies the Quartz triggers the application wants scheduled, as an array.
 */
package cn.talretia.common.support.quartz;

import org.quartz.Trigger;

/**
 * 定时任务触发器提供者
 */
public interface ScheduleTriggerProvider {
    Trigger[] loadAllScheduleTriggers();
}
