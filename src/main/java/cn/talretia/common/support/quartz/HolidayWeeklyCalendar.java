/*
 * Quartz calendar that excludes listed holidays and WeeklyCalendar's excluded weekdays, but lets
 * listed working days through even when they fall on an excluded weekday. Holidays win when a day
 * is in both sets. Days are compared in the calendar's time zone, or in the system zone if none is
 * set.
 */
package cn.talretia.common.support.quartz;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Set;

import org.quartz.impl.calendar.WeeklyCalendar;

/**
 * 周末和节假日排除，调休工作日包含
 */
public class HolidayWeeklyCalendar extends WeeklyCalendar {

    private final Set<LocalDate> holidays = new HashSet<>();
    private final Set<LocalDate> workingDays = new HashSet<>();

    public void addHolidays(LocalDateTime date) {
        this.holidays.add(date.toLocalDate());
    }

    public void addWorkingDays(LocalDateTime date) {
        this.workingDays.add(date.toLocalDate());
    }

    @Override
    public boolean isTimeIncluded(long timeStamp) {
        LocalDate day = LocalDate.ofInstant(Instant.ofEpochMilli(timeStamp), this.zone());
        if (this.holidays.contains(day)) {
            return false;
        }
        if (this.workingDays.contains(day)) {
            // A working day skips the weekly rule but still honours any base calendar.
            return getBaseCalendar() == null || getBaseCalendar().isTimeIncluded(timeStamp);
        }
        return super.isTimeIncluded(timeStamp);
    }

    @Override
    public long getNextIncludedTime(long timeStamp) {
        // With every weekday excluded and no working days, no time can ever be included, so 0 is
        // returned.
        if (areAllDaysExcluded() && this.workingDays.isEmpty()) {
            return 0;
        }
        long next = timeStamp;
        while (!this.isTimeIncluded(next)) {
            LocalDate day = LocalDate.ofInstant(Instant.ofEpochMilli(next), this.zone());
            // Jumps to the next midnight, e.g. Saturday 15:00 moves to Sunday 00:00, then to
            // Monday 00:00, which is returned if Monday is included.
            next = day.plusDays(1).atStartOfDay(this.zone()).toInstant().toEpochMilli();
        }
        return next;
    }

    private ZoneId zone() {
        return getTimeZone() == null ? ZoneId.systemDefault() : getTimeZone().toZoneId();
    }
}
