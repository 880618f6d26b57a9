package cn.talretia.autoconfigure;

import cn.talretia.autoconfigure.spring.AsyncAutoConfig;
import cn.talretia.autoconfigure.spring.RedisAutoConfig;
import cn.talretia.autoconfigure.spring.RestAutoConfig;
import cn.talretia.common.feature.redis.RedisHelper;
import cn.talretia.common.feature.redis.RedisTemplateStrange;
import cn.talretia.common.feature.redis.RedissonStrange;
import cn.talretia.common.support.NumberGenHelper;
import cn.talretia.common.support.hibernate.persistence.dao.impl.BaseDaoImpl;
import cn.talretia.common.support.hibernate.persistence.id.SnowflakeIdWorker;
import cn.talretia.common.support.spring.mvc.DefaultResponseErrorHandlerPlus;
import cn.talretia.common.support.spring.mvc.LoggingRequestInterceptor;
import cn.talretia.common.utils.CollectionUtilPlus;
import cn.talretia.ms.demo.DemoApplication;
import cn.talretia.ms.demo.common.constant.DemoCache;
import cn.talretia.ms.demo.repository.jpa.dao.DemoDao;
import cn.talretia.ms.demo.repository.jpa.entity.Demo;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.aop.framework.Advised;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.test.context.FilteredClassLoader;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.client.WebClient;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

@SpringBootTest(classes = DemoApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.jackson.date-format=yyyy-MM-dd HH:mm:ss",
        "yqfw.id-gen.special-prefix=YQ",
        "yqfw.async-enable=true"
})
class BaseLibraryTest {
    @LocalServerPort
    private int port;
    @Autowired
    private DemoDao demoDao;
    @Autowired
    private SnowflakeIdWorker snowflakeIdWorker;
    @Autowired
    private NumberGenHelper numberGenHelper;
    @Autowired
    private RedisHelper redisHelper;
    @Autowired
    private StringRedisTemplate stringRedisTemplate;
    @Autowired
    private RestTemplateBuilder restTemplateBuilder;
    @Autowired
    private WebClient.Builder webClientBuilder;
    @Autowired
    private HttpMessageConverters httpMessageConverters;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private List<AsyncConfigurer> asyncConfigurers;

    @Test
    @WithMockUser("alice")
    void repositoryRunsOnBaseDaoImplAndIsAudited() throws Exception {
        assertThat(((Advised) this.demoDao).getTargetSource().getTarget()).isInstanceOf(BaseDaoImpl.class);
        Demo demo = new Demo();
        demo.name = "first";
        Demo saved = this.demoDao.save(demo);
        assertThat(saved.createdBy).isEqualTo("alice");
        assertThat(saved.createdTime).isNotNull();
    }

    @Test
    void idsAreDistinctIncreasingAndNumbersCarryPrefixes() {
        long first = this.snowflakeIdWorker.nextId();
        long second = this.snowflakeIdWorker.nextId();
        assertThat(second).isGreaterThan(first);
        assertThatThrownBy(() -> new SnowflakeIdWorker(null, 0, 32)).isInstanceOf(IllegalArgumentException.class);
        assertThat(this.numberGenHelper.nextNo("NO")).matches("YQNO\\d+");
    }

    @Test
    void redisHelperLoadsOnceThroughRedisson() {
        assertThat(this.redisHelper).isInstanceOf(RedissonStrange.class);
        assertLoadsOnce(this.redisHelper, this.stringRedisTemplate, "redisson");
    }

    @Test
    void redisHelperLoadsOnceThroughRedisTemplate() {
        new ApplicationContextRunner()
                .withClassLoader(new FilteredClassLoader(RedissonClient.class))
                .withConfiguration(AutoConfigurations.of(RedisAutoConfig.class, RedisAutoConfiguration.class, JacksonAutoConfiguration.class))
                .run(context -> {
                    assertThat(context.getBean(RedisHelper.class)).isExactlyInstanceOf(RedisTemplateStrange.class);
                    assertLoadsOnce(context.getBean(RedisHelper.class), context.getBean(StringRedisTemplate.class), "template");
                });
    }

    private static void assertLoadsOnce(RedisHelper redisHelper, StringRedisTemplate stringRedisTemplate, String key) {
        stringRedisTemplate.delete("TEST_CACHE:" + key);
        AtomicInteger loads = new AtomicInteger();
        assertThat(redisHelper.<String>get(DemoCache.TEST_CACHE, key, () -> "v" + loads.incrementAndGet())).isEqualTo("v1");
        assertThat(redisHelper.<String>get(DemoCache.TEST_CACHE, key, () -> "v" + loads.incrementAndGet())).isEqualTo("v1");
        assertThat(loads).hasValue(1);
        assertThat(stringRedisTemplate.getExpire("TEST_CACHE:" + key)).isBetween(1L, 60L);
        assertThat(redisHelper.<String>get(null, key, () -> "v" + loads.incrementAndGet())).isEqualTo("v2");
    }

    @Test
    void restClientsTurnClientErrorsIntoExceptions() throws Exception {
        String url = "http://localhost:" + this.port + "/no-such-page";
        RestTemplate restTemplate = this.restTemplateBuilder.build();
        assertThat(restTemplate.getInterceptors()).singleElement().isInstanceOf(LoggingRequestInterceptor.class);
        assertThat(restTemplate.getErrorHandler()).isInstanceOf(DefaultResponseErrorHandlerPlus.class);
        assertThatThrownBy(() -> restTemplate.getForObject(url, String.class))
                .isInstanceOf(HttpClientErrorException.class);
        assertThatThrownBy(() -> RestAutoConfig.generateTestTemplate(this.httpMessageConverters).getForObject(url, String.class))
                .isInstanceOf(HttpClientErrorException.class);
        assertThatThrownBy(() -> this.webClientBuilder.build().get().uri(url).retrieve().bodyToMono(String.class).block())
                .hasMessageContaining("WebClient [401");
    }

    @Test
    void jsonDateFormatAndTheLibrarysAsyncConfigurer() throws Exception {
        assertThat(this.objectMapper.writeValueAsString(LocalDateTime.of(2024, 1, 2, 3, 4, 5))).isEqualTo("\"2024-01-02 03:04:05\"");
        assertThat(this.objectMapper.writeValueAsString(Optional.of(1))).isEqualTo("1");
        assertThat(this.asyncConfigurers).singleElement().isInstanceOf(AsyncAutoConfig.TtlExecutorsAutoConfig.class);
        assertThat(CollectionUtilPlus.Array.mergeAll(new String[]{"a"}, null, new String[]{"b"})).containsExactly("a", "b");
    }
}
