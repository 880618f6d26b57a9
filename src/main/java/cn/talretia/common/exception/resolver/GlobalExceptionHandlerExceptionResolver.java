package cn.talretia.common.exception.resolver;

import java.util.List;

import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.mvc.method.annotation.ExceptionHandlerExceptionResolver;

/**
 * 其他处理器未处理的异常交给 {@link GlobalExceptionHandler}
 */
public class GlobalExceptionHandlerExceptionResolver extends ExceptionHandlerExceptionResolver {

    public GlobalExceptionHandlerExceptionResolver(List<HandlerExceptionResolver> resolvers) {
    }
}
