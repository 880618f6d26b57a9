package cn.talretia.autoconfigure;

import cn.talretia.autoconfigure.spring.AsyncAutoConfig;
import cn.talretia.autoconfigure.spring.DynamicDataSourceAutoConfig;
import cn.talretia.autoconfigure.spring.JobAutoConfig;
import cn.talretia.common.support.quartz.HolidaysProvider;
import cn.talretia.common.support.quartz.JobChainProvider;
import cn.talretia.common.support.quartz.ScheduleTriggerProvider;
import cn.talretia.common.support.spring.aop.dds.DynamicDataSource;
import cn.talretia.common.support.spring.aop.event.EmitEvent;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.alibaba.ttl.threadpool.TtlExecutors;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.quartz.Calendar;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.listeners.JobChainingJobListener;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.JdbcTemplateAutoConfiguration;
import org.springframework.boot.autoconfigure.quartz.QuartzAutoConfiguration;
import org.springframework.boot.autoconfigure.task.TaskExecutionAutoConfiguration;
import org.springframework.boot.test.context.FilteredClassLoader;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.quartz.QuartzJobBean;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

@ExtendWith(OutputCaptureExtension.class)
class AsyncDataSourceJobTest {
    static final TransmittableThreadLocal<String> CONTEXT = new TransmittableThreadLocal<>();

    private final ApplicationContextRunner asyncRunner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(AsyncAutoConfig.class, JacksonAutoConfiguration.class, TaskExecutionAutoConfiguration.class, AopAutoConfiguration.class))
            .withPropertyValues("yqfw.async-enable=true", "spring.task.execution.pool.core-size=1")
            .withBean(AsyncService.class);

    @Test
    void asyncMethodsSeeCallerContextEmitEventsAndReportErrors(CapturedOutput output) {
        CONTEXT.remove();
        this.asyncRunner.run(context -> {
            AsyncService service = context.getBean(AsyncService.class);
            assertThat(service.context().get()).isNull();
            CONTEXT.set("caller");
            assertThat(service.context().get()).isEqualTo("caller");
            assertThat(service.emit("hello")).isEqualTo("hello");
            await().until(() -> AsyncService.RECEIVED.contains("hello"));
            service.fail("arg");
            await().until(() -> output.getOut().contains("[\"arg\"]") && output.getOut().contains("IllegalStateException: boom"));
        });
        CONTEXT.remove();
        this.asyncRunner.withClassLoader(new FilteredClassLoader(TtlExecutors.class)).run(context -> {
            AsyncService service = context.getBean(AsyncService.class);
            assertThat(service.context().get()).isNull();
            CONTEXT.set("caller");
            assertThat(service.context().get()).isNull();
        });
    }

    @Test
    void dataSourceRoutesToAnnotatedKey() {
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(DynamicDataSourceAutoConfig.class, DataSourceAutoConfiguration.class, JdbcTemplateAutoConfiguration.class, AopAutoConfiguration.class))
                .withPropertyValues("spring.datasource.dynamic.enabled=true",
                        "spring.datasource.dynamic.datasource.master.url=jdbc:h2:mem:master",
                        "spring.datasource.dynamic.datasource.slave.url=jdbc:h2:mem:slave")
                .withBean(SlaveService.class)
                .run(context -> {
                    JdbcTemplate jdbcTemplate = context.getBean(JdbcTemplate.class);
                    assertThat(jdbcTemplate.queryForObject("select database()", String.class)).isEqualTo("MASTER");
                    assertThat(context.getBean(SlaveService.class).database()).isEqualTo("SLAVE");
                    assertThat(jdbcTemplate.queryForObject("select database()", String.class)).isEqualTo("MASTER");
                });
    }

    @Test
    void schedulerGetsTriggersCalendarsAndChains() {
        JobDetail job = JobBuilder.newJob(NoopJob.class).withIdentity("noop").storeDurably().build();
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(QuartzAutoConfiguration.class, JobAutoConfig.class))
                .withPropertyValues("spring.quartz.auto-startup=false")
                .withBean(JobDetail.class, () -> job)
                .withBean(ScheduleTriggerProvider.class, () -> () -> new org.quartz.Trigger[]{
                        TriggerBuilder.newTrigger().withIdentity("noopTrigger").forJob(job).modifiedByCalendar("HOLIDAY_AND_WEEKLY")
                                .withSchedule(SimpleScheduleBuilder.repeatHourlyForever()).build()})
                .withBean(HolidaysProvider.class, () -> () -> Map.of(
                        LocalDateTime.of(2026, 10, 1, 0, 0), true, LocalDateTime.of(2026, 10, 10, 0, 0), false))
                .withBean(JobChainProvider.class, () -> () -> new JobChainingJobListener[]{new JobChainingJobListener("chain")})
                .run(context -> {
                    Scheduler scheduler = context.getBean(Scheduler.class);
                    assertThat(scheduler.getTriggersOfJob(JobKey.jobKey("noop"))).hasSize(1);
                    assertThat(scheduler.getCalendarNames()).containsExactlyInAnyOrder("HOLIDAY_AND_WEEKLY", "WEEKLY", "HOLIDAY");
                    assertThat(scheduler.getListenerManager().getJobListener("chain")).isNotNull();
                    Calendar calendar = scheduler.getCalendar("HOLIDAY_AND_WEEKLY");
                    assertThat(calendar.isTimeIncluded(at(2026, 10, 1, 10))).isFalse();
                    assertThat(calendar.isTimeIncluded(at(2026, 10, 10, 10))).isTrue();
                    assertThat(calendar.isTimeIncluded(at(2026, 10, 11, 10))).isFalse();
                    assertThat(calendar.isTimeIncluded(at(2026, 10, 12, 10))).isTrue();
                    assertThat(calendar.getNextIncludedTime(at(2026, 10, 1, 10))).isEqualTo(at(2026, 10, 2, 0));
                    assertThat(calendar.getNextIncludedTime(at(2026, 10, 3, 10))).isEqualTo(at(2026, 10, 5, 0));
                    assertThat(scheduler.getCalendar("WEEKLY").isTimeIncluded(at(2026, 10, 1, 10))).isTrue();
                });
    }

    private static long at(int year, int month, int day, int hour) {
        return LocalDateTime.of(year, month, day, hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static class AsyncService {
        static final List<String> RECEIVED = new CopyOnWriteArrayList<>();

        @Async
        public CompletableFuture<String> context() {
            return CompletableFuture.completedFuture(CONTEXT.get());
        }

        @Async
        public void fail(String arg) {
            throw new IllegalStateException("boom");
        }

        @EmitEvent
        public String emit(String message) {
            return message;
        }

        @EventListener
        public void on(String message) {
            RECEIVED.add(message);
        }
    }

    static class SlaveService {
        private final JdbcTemplate jdbcTemplate;

        SlaveService(JdbcTemplate jdbcTemplate) {
            this.jdbcTemplate = jdbcTemplate;
        }

        @DynamicDataSource("slave")
        public String database() {
            return this.jdbcTemplate.queryForObject("select database()", String.class);
        }
    }

    static class NoopJob extends QuartzJobBean {
        @Override
        protected void executeInternal(org.quartz.JobExecutionContext context) {
        }
    }
}
