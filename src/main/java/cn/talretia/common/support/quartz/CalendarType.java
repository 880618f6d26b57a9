/*
 * Lists which exclusions a job calendar applies: holidays, weekdays, or both.
 */
package cn.talretia.common.support.quartz;

/**
 * 任务日历类型
 */
public enum CalendarType {
    HOLIDAY_AND_WEEKLY,
    WEEKLY,
    HOLIDAY,
    ;
}
