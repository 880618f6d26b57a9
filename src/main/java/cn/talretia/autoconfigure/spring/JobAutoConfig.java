/*
 * Customizes Boot's Quartz scheduler with triggers, listeners and calendars supplied by
 * application beans, and is active only when both a ScheduleTriggerProvider and a HolidaysProvider
 * bean exist. Triggers come from the trigger provider, and listener arrays are passed through as
 * injected. Job chains from an optional JobChainProvider are merged into the global job listeners.
 * Holiday data is split into three calendars registered under CalendarType names, so triggers can
 * refer to a calendar by that name. All of this runs when Boot applies the customizer to its
 * SchedulerFactoryBean, after Quartz auto-configuration.
 */
package cn.talretia.autoconfigure.spring;

import cn.talretia.common.support.quartz.CalendarType;
import cn.talretia.common.support.quartz.HolidayWeeklyCalendar;
import cn.talretia.common.support.quartz.HolidaysProvider;
import cn.talretia.common.support.quartz.JobChainProvider;
import cn.talretia.common.support.quartz.ScheduleTriggerProvider;
import cn.talretia.common.utils.CollectionUtilPlus;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import org.quartz.Calendar;
import org.quartz.JobListener;
import org.quartz.SchedulerListener;
import org.quartz.TriggerListener;
import org.quartz.listeners.JobChainingJobListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.quartz.QuartzAutoConfiguration;
import org.springframework.boot.autoconfigure.quartz.SchedulerFactoryBeanCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@AutoConfigureAfter(QuartzAutoConfiguration.class)
@ConditionalOnBean({ScheduleTriggerProvider.class, HolidaysProvider.class})
public class JobAutoConfig {

    // A listener array is null when no such beans exist and is passed on as is.
    @Bean
    public SchedulerFactoryBeanCustomizer schedulerFactoryBeanCustomizer(
            @Autowired(required = false) SchedulerListener[] schedulerListeners,
            @Autowired(required = false) TriggerListener[] triggerListeners,
            @Autowired(required = false) JobListener[] jobListeners,
            @Autowired(required = false) HolidaysProvider holidaysProvider,
            @Autowired(required = false) JobChainProvider jobChainProvider,
            ScheduleTriggerProvider scheduleTriggerProvider) {
        return schedulerFactoryBean -> {
            schedulerFactoryBean.setTriggers(scheduleTriggerProvider.loadAllScheduleTriggers());

            schedulerFactoryBean.setSchedulerListeners(schedulerListeners);
            schedulerFactoryBean.setGlobalTriggerListeners(triggerListeners);
            schedulerFactoryBean.setGlobalJobListeners(jobListeners);
            // Chain listeners are merged with the plain job listeners, and this second call
            // replaces the list set just above.
            if (jobChainProvider != null) {
                JobChainingJobListener[] jobChains = jobChainProvider.loadAllJobChaining();
                JobListener[] allListeners = CollectionUtilPlus.Array.mergeAll(jobListeners, jobChains).toArray(new JobListener[0]);
                schedulerFactoryBean.setGlobalJobListeners(allListeners);
            }

            if (holidaysProvider != null) {
                // One holiday map feeds three calendars: holidays plus working days, working days
                // only, and holidays only.
                HolidayWeeklyCalendar holidayWeeklyCalendar = new HolidayWeeklyCalendar();
                HolidayWeeklyCalendar weeklyCalendar = new HolidayWeeklyCalendar();
                HolidayWeeklyCalendar holidayCalendar = new HolidayWeeklyCalendar();
                Map<LocalDateTime, Boolean> holidays = holidaysProvider.loadAllHolidays();
                // A date mapped to true becomes a holiday in the combined and holiday calendars; a
                // date mapped to false becomes a working day in the combined and weekly calendars.
                holidays.forEach((date, isHoliday) -> {
                    if (isHoliday) {
                        holidayWeeklyCalendar.addHolidays(date);
                        holidayCalendar.addHolidays(date);
                    } else {
                        holidayWeeklyCalendar.addWorkingDays(date);
                        weeklyCalendar.addWorkingDays(date);
                    }
                });
                // Keys are the CalendarType names, and the LinkedHashMap keeps them in this
                // insertion order; triggers must use these strings to select a calendar.
                Map<String, Calendar> calendars = new LinkedHashMap<>();
                calendars.put(CalendarType.HOLIDAY_AND_WEEKLY.toString(), holidayWeeklyCalendar);
                calendars.put(CalendarType.WEEKLY.toString(), weeklyCalendar);
                calendars.put(CalendarType.HOLIDAY.toString(), holidayCalendar);
                schedulerFactoryBean.setCalendars(calendars);
            }
        };
    }
}
