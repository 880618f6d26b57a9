/*
 * Spring Data JPA repository for TenantDemo entities keyed by Long id.
 */
package cn.talretia.tenant;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TenantDemoDao extends JpaRepository<TenantDemo, Long> {
}
