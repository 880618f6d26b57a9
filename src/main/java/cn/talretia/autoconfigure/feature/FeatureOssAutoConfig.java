/*
 * Registers at most one OssHelper bean, chosen by yqfw.feature.oss.third-type, and backs off when
 * the application defines its own. The outer class loads only when that property is set, and each
 * nested class matches one value. SYSTEM builds a SystemOssStrange. ALI wires an
 * AliOssTokenGenClient from STS settings, the shared bucket, Redis and a converted token cache.
 * QINIU builds a QiniuOssTokenGenClient from key, expiration and policy settings. A value no
 * nested class matches, such as TENCENT, leaves no OssHelper registered.
 */
package cn.talretia.autoconfigure.feature;

import cn.talretia.autoconfigure.feature.properties.OssProperties;
import cn.talretia.autoconfigure.spring.properties.AliStsProperties;
import cn.talretia.common.feature.oss.OssHelper;
import cn.talretia.common.feature.oss.SystemOssStrange;
import cn.talretia.common.feature.redis.Cache;
import cn.talretia.common.feature.redis.RedisHelper;
import cn.talretia.common.support.spring.converter.CacheConverter;
import cn.talretia.common.third.ali.AliOssStrange;
import cn.talretia.common.third.ali.client.AliOssTokenGenClient;
import cn.talretia.common.third.ali.client.AliStsClient;
import cn.talretia.common.third.qiniu.QiniuOssStrange;
import cn.talretia.common.third.qiniu.client.QiniuOssTokenGenClient;

import jakarta.annotation.Resource;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.servlet.MultipartAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;

/**
 * Matches when third-type is present with any value other than false; the nested classes then
 * narrow it to one provider.
 */
@Configuration
@EnableConfigurationProperties({OssProperties.class})
@ConditionalOnProperty(prefix = "yqfw.feature.oss", name = "third-type")
public class FeatureOssAutoConfig {

    /**
     * 系统自带oss配置类
     *
     */
    @Configuration
    @AutoConfigureBefore(MultipartAutoConfiguration.class)
    @ConditionalOnClass({StandardServletMultipartResolver.class})
    @ConditionalOnExpression("${spring.servlet.multipart:true} && '${yqfw.feature.oss.third-type}'.equals('SYSTEM')")
    public static class MultipartAutoConfig {

        // Registered only when the enclosing expression holds and StandardServletMultipartResolver
        // is on the classpath. The expression needs spring.servlet.multipart to resolve to true,
        // which it does when unset, and third-type to equal SYSTEM as exact, case-sensitive text.
        @Bean
        @ConditionalOnMissingBean(OssHelper.class)
        public OssHelper ossTokenGen() {
            return new SystemOssStrange();
        }
    }

    /**
     * 阿里云oss配置类
     *
     */
    @Configuration
    @ConditionalOnProperty(prefix = "yqfw.feature.oss", name = "third-type", havingValue = "ALI")
    public static class AliOssConfig {

        @Resource
        private AliStsProperties aliStsProperties;
        @Resource
        private AliStsClient aliStsClient;
        @Resource
        private OssProperties ossProperties;
        @Resource
        private RedisHelper redisHelper;
        @Resource
        private CacheConverter cacheConverter;

        @Bean
        @ConditionalOnMissingBean(OssHelper.class)
        public OssHelper ossTokenGen() {
            // The ali.token-cache text becomes a Cache through CacheConverter; how that text is
            // parsed is up to the converter.
            Cache tokenCache = cacheConverter.convert(ossProperties.getAli().getTokenCache());

            // The role ARN comes from the STS properties, while region and bucket come from
            // OssProperties; the bucket is the top-level one shared by every provider.
            AliOssTokenGenClient aliOssTokenGenClient = new AliOssTokenGenClient(this.aliStsClient, this.aliStsProperties.getRoleArn(), this.ossProperties.getAli().getRegion(),this.ossProperties.getBucket(), this.redisHelper, tokenCache);
            return new AliOssStrange(aliOssTokenGenClient);
        }
    }

    /**
     * 七牛云oss配置类
     *
     */
    @Configuration
    @ConditionalOnProperty(prefix = "yqfw.feature.oss", name = "third-type", havingValue = "QINIU")
    public static class QiniuOssConfig {

        @Resource
        private OssProperties ossProperties;

        @Bean
        @ConditionalOnMissingBean(OssHelper.class)
        public OssHelper ossTokenGen() {
            // Values pass through as bound, so an unset token-expiration or policy reaches the
            // client as null. The qiniu block itself is non-null because OssProperties creates it
            // up front.
            QiniuOssTokenGenClient qiniuOssTokenGenClient = new QiniuOssTokenGenClient(this.ossProperties.getQiniu().getAccessKey(),
                    this.ossProperties.getQiniu().getSecretKey(),
                    this.ossProperties.getQiniu().getTokenExpiration(),
                    this.ossProperties.getBucket(),
                    this.ossProperties.getQiniu().getPolicy());
            return new QiniuOssStrange(qiniuOssTokenGenClient);
        }
    }

}
