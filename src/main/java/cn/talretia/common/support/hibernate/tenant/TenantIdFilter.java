/*
 * Sets the current thread's tenant from the X-Tenant-Id header for the rest of the chain; a
 * missing header leaves it null, which the resolver reports as "default". Clearing it in finally
 * keeps a pooled thread from carrying the tenant into the next request.
 */
package cn.talretia.common.support.hibernate.tenant;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 请求头 X-Tenant-Id 设置租户
 */
public class TenantIdFilter extends OncePerRequestFilter {
    private final TenantIdResolver tenantIdResolver;

    public TenantIdFilter(TenantIdResolver tenantIdResolver) {
        this.tenantIdResolver = tenantIdResolver;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        this.tenantIdResolver.setTenantId(request.getHeader("X-Tenant-Id"));
        try {
            filterChain.doFilter(request, response);
        } finally {
            this.tenantIdResolver.clear();
        }
    }
}
