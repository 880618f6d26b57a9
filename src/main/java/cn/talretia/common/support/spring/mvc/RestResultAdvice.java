/*
 * Wraps controller return values in RestResult.success just before Jackson writes them, and leaves
 * a body that is already a RestResult as it is.
 */
package cn.talretia.common.support.spring.mvc;

import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 将返回值包装为 {@link RestResult}
 */
@RestControllerAdvice
public class RestResultAdvice implements ResponseBodyAdvice<Object> {

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Applies only when Jackson's JSON converter writes the body, so bodies written by other
        // converters stay unwrapped. Handlers declared in classes that implement ErrorController
        // are excluded, so error responses keep their own shape.
        return MappingJackson2HttpMessageConverter.class.isAssignableFrom(converterType)
                && !ErrorController.class.isAssignableFrom(returnType.getContainingClass());
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType,
                                  Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  ServerHttpRequest request, ServerHttpResponse response) {
        // A null body becomes a success result with null data.
        return body instanceof RestResult ? body : RestResult.success(body);
    }
}
