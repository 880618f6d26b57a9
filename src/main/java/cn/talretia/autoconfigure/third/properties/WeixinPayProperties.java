/*
 * Holds the settings Spring Boot binds from properties under the yqfw.third.weixin.pay prefix,
 * which keeps them apart from the cgi settings. The binder fills each field through its setter
 * after default construction. The class only stores values and performs no validation, so any
 * string property left unset stays null.
 */
package cn.talretia.autoconfigure.third.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 微信配置
 */
@ConfigurationProperties(prefix = "yqfw.third.weixin.pay")
public class WeixinPayProperties {
    /**
     * This is a primitive boolean, so it reads false when the property is left out.
     */
    private boolean enabled;
    private String appId;
    private String merchantId;
    /**
     * The value is kept as the raw configured string, with no parsing or format check in this
     * class.
     */
    private String merchantPrivateKey;
    private String merchantSerialNumber;
    private String merchantAesKey;
    private String payCallbackUrl;
    private String refundCallbackUrl;
    private String pemCache;
    /**
     * This default base address stays when no endpoint property is bound, and a configured value
     * replaces it whole.
     */
    private String endpoint = "https://api.mch.weixin.qq.com";

    public boolean isEnabled() {
        return enabled;
    }

    public String getAppId() {
        return appId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getMerchantPrivateKey() {
        return merchantPrivateKey;
    }

    public String getMerchantSerialNumber() {
        return merchantSerialNumber;
    }

    public String getMerchantAesKey() {
        return merchantAesKey;
    }

    public String getPayCallbackUrl() {
        return payCallbackUrl;
    }

    public String getRefundCallbackUrl() {
        return refundCallbackUrl;
    }

    public String getPemCache() {
        return pemCache;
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

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setMerchantPrivateKey(String merchantPrivateKey) {
        this.merchantPrivateKey = merchantPrivateKey;
    }

    public void setMerchantSerialNumber(String merchantSerialNumber) {
        this.merchantSerialNumber = merchantSerialNumber;
    }

    public void setMerchantAesKey(String merchantAesKey) {
        this.merchantAesKey = merchantAesKey;
    }

    public void setPayCallbackUrl(String payCallbackUrl) {
        this.payCallbackUrl = payCallbackUrl;
    }

    public void setRefundCallbackUrl(String refundCallbackUrl) {
        this.refundCallbackUrl = refundCallbackUrl;
    }

    public void setPemCache(String pemCache) {
        this.pemCache = pemCache;
    }

    /**
     * If this is called with null, the default is lost, because getEndpoint returns the field as
     * it is.
     */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
