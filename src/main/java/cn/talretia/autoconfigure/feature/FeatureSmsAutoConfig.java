/*
 * Registers the SmsHelper bean for the provider named by yqfw.feature.sms.third-type and backs off
 * when the application supplies its own SmsHelper. TENCENT builds a TencentSmsClient wrapped in
 * TencentSmsStrange. ALI builds an AliSmsClient wrapped in AliSmsStrange. Each reads its own
 * SmsProperties block. SYSTEM or QINIU match neither nested class, so no SmsHelper is created.
 */
package cn.talretia.autoconfigure.feature;

import cn.talretia.autoconfigure.feature.properties.SmsProperties;
import cn.talretia.common.feature.sms.SmsHelper;
import cn.talretia.common.third.ali.AliSmsStrange;
import cn.talretia.common.third.ali.client.AliSmsClient;
import cn.talretia.common.third.tencent.TencentSmsStrange;
import cn.talretia.common.third.tencent.client.TencentSmsClient;

import jakarta.annotation.Resource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({SmsProperties.class})
@ConditionalOnProperty(prefix = "yqfw.feature.sms", name = "third-type")
public class FeatureSmsAutoConfig {

    /**
     * 腾讯云短信配置类
     */
    @Configuration
    @ConditionalOnProperty(prefix = "yqfw.feature.sms", name = "third-type", havingValue = "TENCENT")
    public static class TencentSmsConfig {

        @Resource
        private SmsProperties smsProperties;

        @Bean
        @ConditionalOnMissingBean(SmsHelper.class)
        public SmsHelper tencentSmsHelper() {
            // The constructor order is secret id, secret key, app id, endpoint, which differs from
            // the field order in SmsProperties.Tencent, so keep this order when editing. The
            // endpoint has a default, so only the three credentials need configuring.
            TencentSmsClient tencentSmsClient = new TencentSmsClient( this.smsProperties.getTencent().getSecretId(), this.smsProperties.getTencent().getSecretKey(), this.smsProperties.getTencent().getSdkAppId(), this.smsProperties.getTencent().getEndpoint());
            return new TencentSmsStrange(tencentSmsClient);
        }
    }

    /**
     * 阿里云短信配置类
     */
    @Configuration
    @ConditionalOnProperty(prefix = "yqfw.feature.sms", name = "third-type", havingValue = "ALI")
    public static class AliSmsConfig {

        @Resource
        private SmsProperties smsProperties;

        @Bean
        @ConditionalOnMissingBean(SmsHelper.class)
        public SmsHelper aliSmsHelper() {
            // Takes key id, key secret and endpoint from the ali block; the endpoint falls back to
            // its default when not set.
            AliSmsClient aliSmsClient = new AliSmsClient(this.smsProperties.getAli().getKeyId(), this.smsProperties.getAli().getKeySecret(), this.smsProperties.getAli().getEndpoint());
            return new AliSmsStrange(aliSmsClient);
        }
    }
}
