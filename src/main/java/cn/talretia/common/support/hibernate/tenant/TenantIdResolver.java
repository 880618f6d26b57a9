/*
 * Holds the tenant per thread and hands it to Hibernate: customize registers this object as
 * Hibernate's multi-tenant identifier resolver, TenantIdFilter drives setTenantId and clear, and
 * resolveCurrentTenantIdentifier answers "default" when nothing is set. Because the value is
 * thread-local, code running on other threads, such as @Async methods, sees "default" unless it
 * sets the tenant itself.
 */
package cn.talretia.common.support.hibernate.tenant;

import java.util.Map;

import org.hibernate.cfg.AvailableSettings;
import org.hibernate.context.spi.CurrentTenantIdentifierResolver;
import org.springframework.boot.autoconfigure.orm.jpa.HibernatePropertiesCustomizer;

/**
 * 当前线程的租户
 */
public class TenantIdResolver implements CurrentTenantIdentifierResolver<String>, HibernatePropertiesCustomizer {
    private final ThreadLocal<String> tenantId = new ThreadLocal<>();

    public void setTenantId(String tenantId) {
        this.tenantId.set(tenantId);
    }

    public void clear() {
        this.tenantId.remove();
    }

    @Override
    public String resolveCurrentTenantIdentifier() {
        String current = this.tenantId.get();
        return current == null ? "default" : current;
    }

    @Override
    public boolean validateExistingCurrentSessions() {
        return true;
    }

    @Override
    public void customize(Map<String, Object> hibernateProperties) {
        hibernateProperties.put(AvailableSettings.MULTI_TENANT_IDENTIFIER_RESOLVER, this);
    }
}
