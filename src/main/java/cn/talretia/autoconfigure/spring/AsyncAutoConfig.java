/*
 * Enables Spring's @Async support with a shared uncaught-exception handler when yqfw.async-enable
 * is set, and supplies an event emitter wrapper. Exactly one of the two nested configurations
 * applies, picked by whether TtlExecutors from the TransmittableThreadLocal library is on the
 * classpath. With it, async work runs on Boot's applicationTaskExecutor wrapped by TtlExecutors;
 * without it, the executor is left to Spring's default choice. Both report uncaught async errors
 * through the same handler type built on the application's ObjectMapper.
 */
package cn.talretia.autoconfigure.spring;

import cn.talretia.common.support.spring.aop.SimpleAsyncUncaughtExceptionHandlerPlus;
import cn.talretia.common.support.spring.aop.event.EmitEventWrapper;
import cn.talretia.common.support.spring.aop.event.SpringEventEmitter;

import com.alibaba.ttl.threadpool.TtlExecutors;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Resource;

import java.util.concurrent.Executor;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.task.TaskExecutionAutoConfiguration;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;

@EnableAspectJAutoProxy
@AutoConfigureBefore(TaskExecutionAutoConfiguration.class)
@ConditionalOnProperty(prefix = "yqfw", name = "async-enable")
@Configuration
public class AsyncAutoConfig {

    /**
     * Backs off when the application defines its own EmitEventWrapper; otherwise events go out
     * through Spring's ApplicationEventPublisher.
     */
    @Bean
    @ConditionalOnMissingBean(EmitEventWrapper.class)
    public EmitEventWrapper emitEventWrapper(ApplicationEventPublisher publisher) {
        return new EmitEventWrapper(new SpringEventEmitter(publisher));
    }

    @ConditionalOnClass({TtlExecutors.class})
    @EnableAsync
    @Configuration
    public static class TtlExecutorsAutoConfig implements AsyncConfigurer {
        @Resource
        private ObjectMapper objectMapper;
        // Injected by bean name: the task executor that Spring Boot's task execution
        // auto-configuration registers.
        @Resource(name = "applicationTaskExecutor")
        private Executor executor;

        @Override
        public Executor getAsyncExecutor() {
            // The wrapper carries TransmittableThreadLocal values from the submitting thread into
            // each task it runs.
            return TtlExecutors.getTtlExecutor(this.executor);
        }

        @Override
        public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
            return new SimpleAsyncUncaughtExceptionHandlerPlus(objectMapper);
        }
    }

    @ConditionalOnMissingClass(value = {"com.alibaba.ttl.threadpool.TtlExecutors"})
    @EnableAsync
    @Configuration
    public static class NormalExecutorsAutoConfig implements AsyncConfigurer {
        @Resource
        private ObjectMapper objectMapper;

        @Override
        public Executor getAsyncExecutor() {
            // Returning null makes Spring fall back to its default executor lookup.
            return null;
        }

        @Override
        public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
            return new SimpleAsyncUncaughtExceptionHandlerPlus(objectMapper);
        }
    }
}
