/*
 * Appends a fallback exception resolver that sends any exception still unresolved to
 * GlobalExceptionHandler's handler method, whatever controller raised it. The constructor copies
 * message converters, content negotiation and the context from the existing annotation resolver so
 * responses are written the same way, then adds itself to the resolver list.
 */
package cn.talretia.common.exception.resolver;

import java.lang.reflect.Method;
import java.util.List;

import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.method.annotation.ExceptionHandlerMethodResolver;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.mvc.method.annotation.ExceptionHandlerExceptionResolver;
import org.springframework.web.servlet.mvc.method.annotation.ServletInvocableHandlerMethod;

/**
 * 其他处理器未处理的异常交给 {@link GlobalExceptionHandler}
 */
public class GlobalExceptionHandlerExceptionResolver extends ExceptionHandlerExceptionResolver {
    private final ExceptionHandlerMethodResolver methodResolver = new ExceptionHandlerMethodResolver(GlobalExceptionHandler.class);

    public GlobalExceptionHandlerExceptionResolver(List<HandlerExceptionResolver> resolvers) {
        for (HandlerExceptionResolver resolver : resolvers) {
            // If several such resolvers are present, the settings of the last one win.
            if (resolver instanceof ExceptionHandlerExceptionResolver first) {
                setMessageConverters(first.getMessageConverters());
                setContentNegotiationManager(first.getContentNegotiationManager());
                setApplicationContext(first.getApplicationContext());
            }
        }
        // Added at the end, so it only sees exceptions the earlier resolvers did not handle.
        resolvers.add(this);
    }

    @Override
    protected ServletInvocableHandlerMethod getExceptionHandlerMethod(HandlerMethod handlerMethod, Exception exception,
                                                                     ServletWebRequest webRequest) {
        // Ignores the failing handler and picks the GlobalExceptionHandler method whose
        // @ExceptionHandler type best matches; with its single Exception handler, that is always
        // handleException.
        Method method = this.methodResolver.resolveMethod(exception);
        GlobalExceptionHandler handler = getApplicationContext().getBean(GlobalExceptionHandler.class);
        return new ServletInvocableHandlerMethod(handler, method, getApplicationContext());
    }
}
