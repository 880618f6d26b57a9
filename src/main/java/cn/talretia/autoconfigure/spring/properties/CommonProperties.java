/*
 * Binds the top-level "yqfw" configuration keys into one bean of five boolean switches and one
 * integer limit. Spring Boot's binder creates the object and then calls the setters for the keys
 * that are present, so each field initializer is the value seen when its key is absent. The
 * getters expose the bound values.
 */
package cn.talretia.autoconfigure.spring.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Keys take the "yqfw" prefix and relaxed names, e.g. yqfw.show-real-error or
 * yqfw.multiple-login-reserved.
 */
@ConfigurationProperties(prefix = "yqfw")
public class CommonProperties {
    /**
     * 开启显示真实错误
     */
    private boolean showRealError = false;
    /**
     * 是否异步service
     */
    private boolean asyncEnable = false;
    /**
     * 是否开启认证中心
     */
    private boolean authServerEnable = false;
    /**
     * 是否开启租户
     */
    private boolean tenantEnable = false;
    /**
     * 单点登陆开启
     */
    private boolean multipleLogin = false;
    /**
     * 单点登录时每个用户级别保留多少token
     */
    private int multipleLoginReserved = 10;

    public boolean isShowRealError() {
        return showRealError;
    }

    public boolean isAsyncEnable() {
        return asyncEnable;
    }

    public boolean isAuthServerEnable() {
        return authServerEnable;
    }

    public boolean isTenantEnable() {
        return tenantEnable;
    }

    public boolean isMultipleLogin() {
        return multipleLogin;
    }

    /**
     * Defaults to 10 when yqfw.multiple-login-reserved is not set; no range check is made here, so
     * zero or negative values are kept as given.
     */
    public int getMultipleLoginReserved() {
        return multipleLoginReserved;
    }

    public void setShowRealError(final boolean showRealError) {
        this.showRealError = showRealError;
    }

    public void setAsyncEnable(final boolean asyncEnable) {
        this.asyncEnable = asyncEnable;
    }

    public void setAuthServerEnable(final boolean authServerEnable) {
        this.authServerEnable = authServerEnable;
    }

    public void setTenantEnable(final boolean tenantEnable) {
        this.tenantEnable = tenantEnable;
    }

    public void setMultipleLogin(final boolean multipleLogin) {
        this.multipleLogin = multipleLogin;
    }

    public void setMultipleLoginReserved(final int multipleLoginReserved) {
        this.multipleLoginReserved = multipleLoginReserved;
    }
}
