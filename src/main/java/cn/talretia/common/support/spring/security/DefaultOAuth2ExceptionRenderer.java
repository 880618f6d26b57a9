/*
 * Writes an OAuth2 failure as a RestResult JSON body with the given HTTP status. The message is
 * either the exception's own text or, when real errors are hidden, the code resolved through the
 * MessageSource for the current locale, with the code itself as the default. The first registered
 * converter that can write RestResult as JSON serializes the body.
 */
package cn.talretia.common.support.spring.security;

import cn.talretia.common.support.spring.mvc.RestResult;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServletServerHttpResponse;

/**
 * OAuth2 异常输出：指定状态码和RestResult格式的JSON
 */
public class DefaultOAuth2ExceptionRenderer {
    /**
     * True sends exception messages to clients; false sends only the localized text for the code.
     */
    private final boolean showRealError;
    private final MessageSource messageSource;
    private final HttpMessageConverters messageConverters;

    public DefaultOAuth2ExceptionRenderer(boolean showRealError, MessageSource messageSource, HttpMessageConverters messageConverters) {
        this.showRealError = showRealError;
        this.messageSource = messageSource;
        this.messageConverters = messageConverters;
    }

    @SuppressWarnings("unchecked")
    public void writeWithMessageConverters(HttpServletRequest request, HttpServletResponse response, HttpStatus status,
                                           String code, Exception e) throws IOException {
        // For example, with showRealError false and no message entry for code "invalid_token", the
        // message is "invalid_token".
        String message = this.showRealError ? e.getMessage() : this.messageSource.getMessage(code, null, code, LocaleContextHolder.getLocale());
        RestResult result = RestResult.error(code, message);
        ServletServerHttpResponse outputMessage = new ServletServerHttpResponse(response);
        // The status is set on the servlet response before any body is written.
        outputMessage.setStatusCode(status);
        // Converter order decides which serializer is used; if none can write JSON, only the
        // status is set.
        for (HttpMessageConverter<?> converter : this.messageConverters.getConverters()) {
            if (converter.canWrite(RestResult.class, MediaType.APPLICATION_JSON)) {
                ((HttpMessageConverter<Object>) converter).write(result, MediaType.APPLICATION_JSON, outputMessage);
                return;
            }
        }
    }
}
