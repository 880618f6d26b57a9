package cn.talretia.common.support.hibernate.tenant;

import java.util.Map;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;
import org.springframework.boot.autoconfigure.orm.jpa.HibernatePropertiesCustomizer;

/**
 * 当前线程的租户
 */
public class TenantIdResolver implements CurrentTenantIdentifierResolver<String>, HibernatePropertiesCustomizer {

    public void setTenantId(String tenantId) {
        throw new UnsupportedOperationException("TODO");
    }

    public void clear() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public String resolveCurrentTenantIdentifier() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public boolean validateExistingCurrentSessions() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void customize(Map<String, Object> hibernateProperties) {
        throw new UnsupportedOperationException("TODO");
    }
}
