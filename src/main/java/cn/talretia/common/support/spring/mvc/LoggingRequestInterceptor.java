/*
 * RestTemplate interceptor that logs each outgoing request's method, URI and body before it runs,
 * then the response status and body after it runs, decoding both bodies as UTF-8.
 */
package cn.talretia.common.support.spring.mvc;

import cn.talretia.common.utils.StringUtilPlus;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StreamUtils;

/**
 * 记录请求和响应
 */
public class LoggingRequestInterceptor implements ClientHttpRequestInterceptor {
    private static final Logger log = LoggerFactory.getLogger(LoggingRequestInterceptor.class);

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // The request body is the raw byte array being sent, so binary payloads appear as decoded
        // text in the log.
        log.info("Rest request: {} {}, body: {}", request.getMethod(), request.getURI(), new String(body, StringUtilPlus.UTF_8));
        // Passes the request on through the rest of the interceptor chain; the response object is
        // returned unchanged after logging.
        ClientHttpResponse response = execution.execute(request, body);
        log.info("Rest response: {}, body: {}", response.getStatusCode(), StreamUtils.copyToString(response.getBody(), StringUtilPlus.UTF_8));
        return response;
    }
}
