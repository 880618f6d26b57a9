/*
 * Supplies all dates flagged as holidays or as make-up working days.
 */
package cn.talretia.common.support.quartz;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * 节假日提供者，true为节假日，false为调休工作日
 */
public interface HolidaysProvider {
    Map<LocalDateTime, Boolean> loadAllHolidays();
}
