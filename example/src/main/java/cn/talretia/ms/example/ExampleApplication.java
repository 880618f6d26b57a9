/*
 * Boots the example service and supplies the application-side beans the shared library consumes:
 * an in-memory OAuth2 consent store, the open and scope-protected paths, a Quartz trigger provider
 * with its durable job, and a holidays map. The trigger and the durable JobDetail share the job
 * key "logJob", so the minutely trigger fires LogJob. LogJob only logs the key of the job that
 * fired.
 */
package cn.talretia.ms.example;

import cn.talretia.common.support.quartz.HolidaysProvider;
import cn.talretia.common.support.quartz.ScheduleTriggerProvider;
import cn.talretia.common.support.spring.ResourceAuthProvider;

import java.time.LocalDateTime;
import java.util.Map;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.security.oauth2.server.authorization.InMemoryOAuth2AuthorizationConsentService;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationConsentService;

/**
 * 示例服务：应用自己提供的bean
 */
@SpringBootApplication
public class ExampleApplication {
    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public OAuth2AuthorizationConsentService authorizationConsentService() {
        return new InMemoryOAuth2AuthorizationConsentService();
    }

    @Bean
    public ResourceAuthProvider resourceAuthProvider() {
        // "/params" needs no authentication, while anything under "/export/" requires the
        // SCOPE_read authority.
        return new ResourceAuthProvider() {
            @Override
            public String[] getResourcesWithoutAuth() {
                return new String[]{"/params"};
            }

            @Override
            public Map<String, String[]> getResourcesWithAuth() {
                return Map.of("/export/**", new String[]{"SCOPE_read"});
            }
        };
    }

    @Bean
    public ScheduleTriggerProvider scheduleTriggerProvider() {
        // Built only so forJob can take its key; the job the scheduler stores is the logJob bean
        // below, which has the same identity.
        JobDetail job = JobBuilder.newJob(LogJob.class).withIdentity("logJob").build();
        // repeatMinutelyForever fires once a minute with no end count.
        Trigger trigger = TriggerBuilder.newTrigger().withIdentity("logTrigger").forJob(job)
                .withSchedule(SimpleScheduleBuilder.repeatMinutelyForever()).build();
        // Every call returns the same single-trigger array.
        return () -> new Trigger[]{trigger};
    }

    @Bean
    public JobDetail logJob() {
        // storeDurably lets the job stay stored in the scheduler even while no trigger points at
        // it.
        return JobBuilder.newJob(LogJob.class).withIdentity("logJob").storeDurably().build();
    }

    @Bean
    public HolidaysProvider holidaysProvider() {
        // One holiday and one make-up working day, each keyed at midnight.
        return () -> Map.of(LocalDateTime.of(2026, 10, 1, 0, 0), true, LocalDateTime.of(2026, 10, 10, 0, 0), false);
    }

    public static class LogJob extends QuartzJobBean {
        @Override
        protected void executeInternal(JobExecutionContext context) {
            log.info("Job {} fired", context.getJobDetail().getKey());
        }
    }
}
