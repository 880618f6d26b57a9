/*
 * Binds the yqfw.feature.sms settings into the provider choice and one credentials block per
 * supported SMS provider, which FeatureSmsAutoConfig reads after checking third-type. Each block
 * carries a default endpoint, so only credentials are required.
 */
package cn.talretia.autoconfigure.feature.properties;

import cn.talretia.autoconfigure.feature.enums.ThirdType;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties(prefix = "yqfw.feature.sms")
public class SmsProperties {

    private ThirdType thirdType;

    /**
     * Marks the field as a nested group for configuration metadata. The instance is created up
     * front, so getTencent() returns non-null unless a setter passes null.
     */
    @NestedConfigurationProperty
    private Tencent tencent = new Tencent();
    @NestedConfigurationProperty
    private Ali ali = new Ali();

    public ThirdType getThirdType() {
        return this.thirdType;
    }

    public Tencent getTencent() {
        return this.tencent;
    }

    public Ali getAli() {
        return this.ali;
    }

    public void setThirdType(final ThirdType thirdType) {
        this.thirdType = thirdType;
    }

    public void setTencent(final Tencent tencent) {
        this.tencent = tencent;
    }

    public void setAli(final Ali ali) {
        this.ali = ali;
    }

    public static class Tencent {

        /**
         * These three credentials have no defaults and stay null until configured.
         */
        private String sdkAppId;
        private String secretId;
        private String secretKey;
        /**
         * Defaults to the provider's public SMS API host; set endpoint to reach a different host.
         */
        private String endpoint = "https://sms.tencentcloudapi.com";

        public String getSdkAppId() {
            return this.sdkAppId;
        }

        public String getSecretId() {
            return this.secretId;
        }

        public String getSecretKey() {
            return this.secretKey;
        }

        public String getEndpoint() {
            return this.endpoint;
        }

        public void setSdkAppId(final String sdkAppId) {
            this.sdkAppId = sdkAppId;
        }

        public void setSecretId(final String secretId) {
            this.secretId = secretId;
        }

        public void setSecretKey(final String secretKey) {
            this.secretKey = secretKey;
        }

        public void setEndpoint(final String endpoint) {
            this.endpoint = endpoint;
        }
    }

    public static class Ali {

        /**
         * Key id and secret have no defaults; the endpoint below defaults to the provider's public
         * SMS API host and can be overridden.
         */
        private String keyId;
        private String keySecret;
        private String endpoint = "https://dysmsapi.aliyuncs.com";

        public String getKeyId() {
            return this.keyId;
        }

        public String getKeySecret() {
            return this.keySecret;
        }

        public String getEndpoint() {
            return this.endpoint;
        }

        public void setKeyId(final String keyId) {
            this.keyId = keyId;
        }

        public void setKeySecret(final String keySecret) {
            this.keySecret = keySecret;
        }

        public void setEndpoint(final String endpoint) {
            this.endpoint = endpoint;
        }
    }
}
