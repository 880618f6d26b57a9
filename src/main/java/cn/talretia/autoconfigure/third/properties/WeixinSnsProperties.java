/*
 * Holds the settings bound under the yqfw.third.weixin.sns prefix for Weixin web authorization: an
 * enable flag that defaults to false, the app id and secret, and the API endpoint, which has a
 * built-in default and can be overridden per environment.
 */
package cn.talretia.autoconfigure.third.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 微信网页授权配置
 */
@ConfigurationProperties(prefix = "yqfw.third.weixin.sns")
public class WeixinSnsProperties {
    private boolean enabled;

    private String appId;
    private String appSecret;
    private String endpoint = "https://api.weixin.qq.com";

    public boolean isEnabled() {
        return enabled;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
