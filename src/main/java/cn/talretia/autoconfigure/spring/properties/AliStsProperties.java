package cn.talretia.autoconfigure.spring.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from keys under yqfw.third.ali.sts. The enabled key here also decides whether
 * AliAutoConfig builds the STS client bean.
 */
@ConfigurationProperties(prefix = "yqfw.third.ali.sts")
public class AliStsProperties {
    /**
     * 是否开启
     */
    private boolean enabled;
    /**
     * Key Id
     */
    private String keyId;
    /**
     * Key Secret
     */
    private String keySecret;
    /**
     * 自定义token过期时间
     */
    private Long tokenExpiration = 3600L;
    /**
     * 子账号RAM的ARN
     */
    private String roleArn;
    /**
     * 接口地址
     */
    private String endpoint = "https://sts.aliyuncs.com";

    public boolean isEnabled() {
        return enabled;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getKeySecret() {
        return keySecret;
    }

    /**
     * Keep this non-null. AliAutoConfig calls toString() on it when it builds the client, so the
     * default 3600 reaches it as "3600".
     */
    public Long getTokenExpiration() {
        return tokenExpiration;
    }

    public String getRoleArn() {
        return roleArn;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setKeyId(final String keyId) {
        this.keyId = keyId;
    }

    public void setKeySecret(final String keySecret) {
        this.keySecret = keySecret;
    }

    public void setTokenExpiration(final Long tokenExpiration) {
        this.tokenExpiration = tokenExpiration;
    }

    public void setRoleArn(final String roleArn) {
        this.roleArn = roleArn;
    }

    public void setEndpoint(final String endpoint) {
        this.endpoint = endpoint;
    }
}
