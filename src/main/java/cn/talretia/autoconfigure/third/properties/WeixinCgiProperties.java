/*
 * Holds the settings Spring Boot binds from properties under the yqfw.third.weixin.cgi prefix. The
 * binder builds the object with its implicit no-arg constructor and fills each field through the
 * matching setter, and other code reads the values back through the getters.
 */
package cn.talretia.autoconfigure.third.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 微信配置
 */
@ConfigurationProperties(prefix = "yqfw.third.weixin.cgi")
public class WeixinCgiProperties {
    /**
     * This is a primitive field, so it reads false unless the property is set, and nothing in this
     * class acts on it.
     */
    private boolean enabled;

    private String tokenCache;
    private String appId;
    private String appSecret;
    private String msgToken;
    private String msgEncodingAesKey;
    private String userSyncUrl;
    /**
     * This is the default base address, kept when no endpoint property is bound; a configured
     * value replaces it whole through setEndpoint.
     */
    private String endpoint = "https://api.weixin.qq.com";

    public boolean isEnabled() {
        return enabled;
    }

    public String getTokenCache() {
        return tokenCache;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getMsgToken() {
        return msgToken;
    }

    public String getMsgEncodingAesKey() {
        return msgEncodingAesKey;
    }

    public String getUserSyncUrl() {
        return userSyncUrl;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTokenCache(String tokenCache) {
        this.tokenCache = tokenCache;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public void setMsgToken(String msgToken) {
        this.msgToken = msgToken;
    }

    public void setMsgEncodingAesKey(String msgEncodingAesKey) {
        this.msgEncodingAesKey = msgEncodingAesKey;
    }

    public void setUserSyncUrl(String userSyncUrl) {
        this.userSyncUrl = userSyncUrl;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
