package cn.talretia.autoconfigure.third;

import cn.talretia.autoconfigure.third.properties.WeixinCgiProperties;
import cn.talretia.autoconfigure.third.properties.WeixinPayProperties;
import cn.talretia.autoconfigure.third.properties.WeixinSnsProperties;
import cn.talretia.common.feature.redis.Cache;
import cn.talretia.common.feature.redis.RedisHelper;
import cn.talretia.common.support.spring.converter.CacheConverter;
import cn.talretia.common.third.weixin.client.WeixinCgiClient;
import cn.talretia.common.third.weixin.client.WeixinPayV3Client;
import cn.talretia.common.third.weixin.client.WeixinSnsClient;
import cn.talretia.common.third.weixin.model.enums.WeixinType;
import cn.talretia.common.utils.StringUtilPlus;

import jakarta.annotation.Resource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

@Configuration
public class WeixinAutoConfig {

    /**
     * Each nested config is switched on independently by its own enabled key. If that key is
     * absent or "false", the block and its client bean are skipped.
     */
    @Configuration
    @EnableConfigurationProperties({WeixinSnsProperties.class})
    @ConditionalOnProperty(prefix = "yqfw.third.weixin.sns", name = "enabled")
    public static class SnsConfig {
        @Resource
        private WeixinSnsProperties weixinSnsProperties;

        @Bean
        public WeixinSnsClient weixinSnsClient() {
            // The SNS client is always built with WeixinType.MP, and no property here selects
            // another type.
            return new WeixinSnsClient(weixinSnsProperties.getAppId(), weixinSnsProperties.getAppSecret(), WeixinType.MP, weixinSnsProperties.getEndpoint());
        }
    }

    @Configuration
    @EnableConfigurationProperties({WeixinCgiProperties.class})
    @ConditionalOnProperty(prefix = "yqfw.third.weixin.cgi", name = "enabled")
    public static class CgiConfig {
        // @Resource makes startup fail if no CacheConverter, RedisHelper or RestTemplateBuilder
        // bean exists while cgi is enabled.
        @Resource
        private CacheConverter cacheConverter;
        @Resource
        private WeixinCgiProperties weixinCgiProperties;
        @Resource
        private RedisHelper redisHelper;
        @Resource
        private RestTemplateBuilder restTemplateBuilder;

        @Bean
        public WeixinCgiClient weixinCgiHelper() {
            // The configured token cache setting is converted into a Cache once, and both
            // constructor paths below share it.
            Cache tokenCache = cacheConverter.convert(weixinCgiProperties.getTokenCache());
            // A non-empty message token selects the constructor that also takes the AES key and
            // the user sync URL. Without the token, those two values are never passed.
            if (StringUtilPlus.isNotEmpty(weixinCgiProperties.getMsgToken())) {
                // rootUri makes relative request paths resolve against the configured endpoint.
                // Each path builds its own RestTemplate from the shared builder.
                return new WeixinCgiClient(tokenCache, weixinCgiProperties.getAppId(), weixinCgiProperties.getAppSecret(),
                        weixinCgiProperties.getMsgToken(), weixinCgiProperties.getMsgEncodingAesKey(), weixinCgiProperties.getUserSyncUrl(),
                        restTemplateBuilder.rootUri(weixinCgiProperties.getEndpoint()).build(), redisHelper);
            }
            return new WeixinCgiClient(tokenCache, weixinCgiProperties.getAppId(), weixinCgiProperties.getAppSecret(), restTemplateBuilder.rootUri(weixinCgiProperties.getEndpoint()).build(), redisHelper);
        }
    }

    @Configuration
    @EnableConfigurationProperties({WeixinPayProperties.class})
    @ConditionalOnProperty(prefix = "yqfw.third.weixin.pay", name = "enabled")
    public static class PayConfig {
        @Resource
        private CacheConverter cacheConverter;
        @Resource
        private WeixinPayProperties weixinPayProperties;
        @Resource
        private RedisHelper redisHelper;
        @Resource
        private RestTemplateBuilder restTemplateBuilder;
        @Resource
        private Jackson2ObjectMapperBuilder jackson2ObjectMapperBuilder;

        // Any exception from the client constructor propagates out of bean creation and stops the
        // context from starting.
        @Bean
        public WeixinPayV3Client weixinPayV3Helper() throws Exception{
            // The pem cache setting is converted the same way as the cgi token cache before the
            // client is built.
            Cache pemCache = cacheConverter.convert(weixinPayProperties.getPemCache());
            return new WeixinPayV3Client(weixinPayProperties.getAppId(), weixinPayProperties.getMerchantId(), weixinPayProperties.getMerchantPrivateKey(),
                    weixinPayProperties.getMerchantSerialNumber(), weixinPayProperties.getMerchantAesKey(), weixinPayProperties.getPayCallbackUrl(),
                    weixinPayProperties.getRefundCallbackUrl(), redisHelper, pemCache, weixinPayProperties.getEndpoint());
        }
    }
}
