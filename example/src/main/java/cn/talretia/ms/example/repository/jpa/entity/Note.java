/*
 * JPA entity for a tenant-scoped text note whose tenant, creator and creation time are filled in
 * by Hibernate and Spring Data auditing rather than by callers, which is why only id and text have
 * setters.
 */
package cn.talretia.ms.example.repository.jpa.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.Id;

import java.time.LocalDateTime;

import org.hibernate.annotations.TenantId;
import org.springframework.data.annotation.CreatedBy;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

@Entity
@EntityListeners(AuditingEntityListener.class)
public class Note {
    /**
     * No generated value is declared, so callers must set the id before saving; NoteService uses
     * the snowflake worker for this.
     */
    @Id
    private Long id;
    @TenantId
    private String tenantId;
    private String text;
    @CreatedBy
    private String createdBy;
    @CreatedDate
    private LocalDateTime createdTime;

    public Long getId() {
        return this.id;
    }

    public String getTenantId() {
        return this.tenantId;
    }

    public String getText() {
        return this.text;
    }

    public String getCreatedBy() {
        return this.createdBy;
    }

    public LocalDateTime getCreatedTime() {
        return this.createdTime;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setText(final String text) {
        this.text = text;
    }
}
