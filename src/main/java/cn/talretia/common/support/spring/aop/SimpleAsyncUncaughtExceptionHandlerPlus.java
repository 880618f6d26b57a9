/*
 * Logs exceptions that escape @Async void methods, together with the method and its arguments
 * rendered as a JSON array.
 */
package cn.talretia.common.support.spring.aop;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;

/**
 * 异步方法未捕获异常：记录方法、参数和异常
 */
public class SimpleAsyncUncaughtExceptionHandlerPlus implements AsyncUncaughtExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(SimpleAsyncUncaughtExceptionHandlerPlus.class);

    private final ObjectMapper objectMapper;

    public SimpleAsyncUncaughtExceptionHandlerPlus(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void handleUncaughtException(Throwable ex, Method method, Object... params) {
        String args;
        try {
            args = this.objectMapper.writeValueAsString(params);
        } catch (JsonProcessingException e) {
            // If an argument cannot be serialized, the error message in angle brackets replaces
            // the arguments, so the log entry is still written.
            args = "<" + e.getMessage() + ">";
        }
        // The throwable is passed last with no placeholder, so SLF4J prints its stack trace.
        log.error("Unexpected exception occurred invoking async method: {}, params: {}", method, args, ex);
    }
}
