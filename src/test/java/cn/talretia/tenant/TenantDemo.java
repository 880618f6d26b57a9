/*
 * JPA entity whose tenant column Hibernate fills from the current tenant and uses to filter
 * queries.
 */
package cn.talretia.tenant;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import org.hibernate.annotations.TenantId;

@Entity
public class TenantDemo {
    @Id
    @GeneratedValue
    public Long id;
    public String name;
    @TenantId
    public String tenant;
}
