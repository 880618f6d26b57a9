/*
 * RestTemplate error handler that logs the method, URL, status and UTF-8 body of an error response
 * at error level, then hands the response to the default handling.
 */
package cn.talretia.common.support.spring.mvc;

import cn.talretia.common.utils.StringUtilPlus;

import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.DefaultResponseErrorHandler;

/**
 * 记录错误响应的状态和内容后按默认方式处理
 */
public class DefaultResponseErrorHandlerPlus extends DefaultResponseErrorHandler {
    private static final Logger log = LoggerFactory.getLogger(DefaultResponseErrorHandlerPlus.class);

    @Override
    public void handleError(URI url, HttpMethod method, ClientHttpResponse response) throws IOException {
        log.error("Rest request {} {} error, status: {}, body: {}", method, url, response.getStatusCode(),
                StreamUtils.copyToString(response.getBody(), StringUtilPlus.UTF_8));
        // Delegating keeps the default behaviour of throwing the client or server error exception
        // that matches the status code.
        super.handleError(url, method, response);
    }
}
