/*
 * Configures outgoing HTTP clients. When Apache HttpClient 5 is present, one buffered
 * ClientHttpRequestFactory backed by a connection pool is shared by a RestClient customizer and a
 * RestTemplate customizer. Both customizers also install the same kind of error handler and
 * logging interceptor. When WebClient is present, a Reactor Netty client is attached through a
 * WebClientCustomizer. That client has a bounded pool and fixed timeouts, logs request details
 * only when the MVC log-request-details flag is on, and has status handlers that turn error
 * responses into exceptions carrying the body. generateTestTemplate builds a RestTemplate outside
 * the Spring context by calling the sync configuration's bean methods directly.
 */
package cn.talretia.autoconfigure.spring;

import cn.talretia.common.support.spring.mvc.DefaultResponseErrorHandlerPlus;
import cn.talretia.common.support.spring.mvc.LoggingRequestInterceptor;

import io.netty.channel.ChannelOption;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import jakarta.annotation.Resource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcProperties;
import org.springframework.boot.web.client.RestClientCustomizer;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.boot.web.reactive.function.client.WebClientCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.lang.NonNull;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.logging.ReactorNettyHttpMessageLogFactory;
import reactor.netty.resources.ConnectionProvider;

@AutoConfigureAfter(MessageConverterAutoConfig.class)
@Configuration
public class RestAutoConfig {
    /**
     * Each nested configuration has its own class condition, so either client stack works without
     * the other on the classpath.
     */
    @ConditionalOnClass(HttpClient.class)
    @Configuration
    public static class SyncClientConfig {
        /**
         * RestClient自定义配置
         * 需要自定义时，重写ClientHttpRequestFactory和RestClientCustomizer即可
         */
        @Bean
        public RestClientCustomizer restClientCustomizer(ClientHttpRequestFactory clientHttpRequestFactory) {
            // Runs for each RestClient.Builder that Boot creates, so every builder shares the
            // single request factory bean and therefore one connection pool.
            return restClientBuilder -> {
                restClientBuilder.requestFactory(clientHttpRequestFactory);
                // The same handler and interceptor types are installed here as on RestTemplate, so
                // both clients treat error statuses and logging alike. New instances are created
                // per builder.
                restClientBuilder.defaultStatusHandler(new DefaultResponseErrorHandlerPlus());
                restClientBuilder.requestInterceptor(new LoggingRequestInterceptor());
            };
        }

        /**
         * RestTemplate自定义配置
         * 需要自定义时，重写ClientHttpRequestFactory和RestTemplateCustomizer即可
         */
        @Bean
        public RestTemplateCustomizer permitAllSSLServerRT(ClientHttpRequestFactory clientHttpRequestFactory) {
            return restTemplate -> {
                // setInterceptors replaces whatever interceptors the template already had, so
                // interceptors added by customizers that ran earlier are dropped.
                List<ClientHttpRequestInterceptor> interceptors = new ArrayList<>();
                interceptors.add(new LoggingRequestInterceptor());

                restTemplate.setRequestFactory(clientHttpRequestFactory);
                restTemplate.setErrorHandler(new DefaultResponseErrorHandlerPlus());
                restTemplate.setInterceptors(interceptors);
            };
        }

        /**
         * RestTemplate相关
         */
        @Bean
        public ClientHttpRequestFactory clientHttpRequestFactory() throws Exception {
            // Uses the JVM's default trust and key material. DefaultHostnameVerifier checks the
            // server certificate against the requested host name.
            SSLContext sslContext = SSLContexts.createSystemDefault();
            SSLConnectionSocketFactory sslFactory = SSLConnectionSocketFactoryBuilder.create()
                    .setSslContext(sslContext)
                    .setHostnameVerifier(new DefaultHostnameVerifier())
                    .build();

            // Each pooled connection waits at most 100 seconds for data while reading a response.
            SocketConfig socketConfig = SocketConfig.custom()
                    .setSoTimeout(Timeout.ofSeconds(100))
                    .build();

            // At most 30 connections in total and 10 per route (scheme, host and port), so three
            // busy hosts can use up the whole pool.
            HttpClientConnectionManager connMgr = PoolingHttpClientConnectionManagerBuilder.create()
                    .setSSLSocketFactory(sslFactory)
                    .setMaxConnTotal(30)
                    .setMaxConnPerRoute(10)
                    .setDefaultSocketConfig(socketConfig)
                    .build();

            CloseableHttpClient httpClient = HttpClientBuilder.create()
                    .setConnectionManager(connMgr)
                    .build();

            // Connecting is limited to 5000 ms. Leasing a connection from the pool is limited to
            // 200 ms, so when all 10 connections to a host are busy, an extra request fails after
            // 200 ms instead of queueing longer.
            HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
            requestFactory.setConnectTimeout(5000);
            requestFactory.setConnectionRequestTimeout(200);

            // The buffering wrapper reads each response body into memory. An interceptor can then
            // read the body while the caller still receives it, at the cost of holding whole
            // bodies in memory.
            return new BufferingClientHttpRequestFactory(requestFactory);
        }
    }

    @ConditionalOnClass(WebClient.class)
    @Configuration
    public static class AsyncClientConfig {
        private static final Logger log = LoggerFactory.getLogger(AsyncClientConfig.class);

        /**
         * This flag is read on each call inside the lambdas and log functions below, not once at
         * startup. It reuses Spring MVC's log-request-details setting for outgoing WebClient
         * traffic.
         */
        @Resource
        private WebMvcProperties webMvcProperties;

        @Bean
        public WebClientCustomizer webClientCustomizer() {
            // Pool "rest-core" holds up to 30 connections. Up to 100 requests may wait for a
            // connection, each for at most 50 seconds, and a 101st waiter is rejected at once.
            ConnectionProvider provider = ConnectionProvider.builder("rest-core")
                    .pendingAcquireTimeout(Duration.ofSeconds(50))
                    .maxConnections(30)
                    .pendingAcquireMaxCount(100)
                    .metrics(true)
                    .build();
            // Connect timeout is 30 s. The read and write handlers are added to each new
            // connection and fail it after 30 s with no data read or written. Separately,
            // responseTimeout limits the wait for a response to 30 s.
            reactor.netty.http.client.HttpClient httpClient = reactor.netty.http.client.HttpClient.create(provider)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 30000)
                    .doOnConnected(connection -> {
                        connection.addHandlerLast(new ReadTimeoutHandler(30000, TimeUnit.MILLISECONDS));
                        connection.addHandlerLast(new WriteTimeoutHandler(30000, TimeUnit.MILLISECONDS));
                    })
                    .compress(true)
                    .httpMessageLogFactory(new ReactorNettyHttpMessageLogFactory() {
                        // Identity functions: when detail logging is on, URIs and header values
                        // appear unchanged in wire logs. Otherwise the superclass functions are
                        // used.
                        static final Function<String, String> DEFAULT_URI_VALUE_FUNCTION_SHOW = uri -> uri;
                        static final Function<Map.Entry<String, String>, String> DEFAULT_HEADER_VALUE_FUNCTION_SHOW = Map.Entry::getValue;

                        @Override
                        @NonNull
                        protected Function<String, String> uriValueFunction() {
                            return webMvcProperties.isLogRequestDetails() ? DEFAULT_URI_VALUE_FUNCTION_SHOW : super.uriValueFunction();
                        }

                        @Override
                        @NonNull
                        protected Function<Map.Entry<String, String>, String> headerValueFunction() {
                            return webMvcProperties.isLogRequestDetails() ? DEFAULT_HEADER_VALUE_FUNCTION_SHOW : super.headerValueFunction();
                        }
                    })
                    .responseTimeout(Duration.ofMillis(30000));

            // Every WebClient.Builder that Boot creates gets the same HttpClient, and therefore
            // the same connection pool.
            return webClientBuilder -> {
                webClientBuilder.clientConnector(new ReactorClientHttpConnector(httpClient))
                        .codecs(configurer -> {
                            // Bodies decoded into memory are limited to 2 MiB (1024*1024*2 =
                            // 2,097,152 bytes). A larger body fails with DataBufferLimitException.
                            configurer.defaultCodecs().maxInMemorySize(1024 * 1024 * 2);
                            configurer.defaultCodecs().enableLoggingRequestDetails(webMvcProperties.isLogRequestDetails());
                        })
                        .defaultStatusHandler(HttpStatusCode::is4xxClientError, clientResponse -> {
                            // A 4xx response becomes a RuntimeException with status and body, for
                            // example "WebClient [404 NOT_FOUND] error: ...". It is emitted as an
                            // error from the request's Mono.
                            log.error("====WebClient request client 4xx error!!!=====");
                            return clientResponse.bodyToMono(String.class).map(body -> new RuntimeException("WebClient [" + clientResponse.statusCode() + "] error: " + body));
                        })
                        .defaultStatusHandler(HttpStatusCode::is5xxServerError, serverResponse -> {
                            log.error("====WebClient request server 5xx error!!!=====");
                            return serverResponse.bodyToMono(String.class).map(body -> new RuntimeException("WebClient [" + serverResponse.statusCode() + "] error: " + body));
                        })
                        .defaultStatusHandler(HttpStatusCode::isError, otherResponse -> {
                            log.error("====WebClient request other error!!!=====");
                            return otherResponse.bodyToMono(String.class).map(body -> new RuntimeException("WebClient [" + otherResponse.statusCode() + "] error: " + body));
                        });
            };
        }
    }

    /**
     * Builds a RestTemplate like the one the Spring customizer produces, without a context. Each
     * call creates a new pooled HttpClient. The converters passed in are kept, because the
     * customizer sets the factory, error handler and interceptors but does not change converters.
     */
    public static RestTemplate generateTestTemplate(HttpMessageConverters httpMessageConverters) throws Exception {
        SyncClientConfig syncClientConfig = new SyncClientConfig();
        ClientHttpRequestFactory clientHttpRequestFactory = syncClientConfig.clientHttpRequestFactory();
        RestTemplateCustomizer restTemplateCustomizer = syncClientConfig.permitAllSSLServerRT(clientHttpRequestFactory);

        RestTemplate restTemplate = new RestTemplate(httpMessageConverters.getConverters());
        restTemplateCustomizer.customize(restTemplate);
        return restTemplate;
    }
}
