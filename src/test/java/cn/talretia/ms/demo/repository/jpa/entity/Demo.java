/*
 * JPA entity with a generated id and a name; the auditing listener fills creator and creation time
 * when it is first saved.
 */
package cn.talretia.ms.demo.repository.jpa.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import java.time.LocalDateTime;

import org.springframework.data.annotation.CreatedBy;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

@Entity
@EntityListeners(AuditingEntityListener.class)
public class Demo {
    @Id
    @GeneratedValue
    public Long id;
    public String name;
    /**
     * Set by the auditor, not by callers.
     */
    @CreatedBy
    public String createdBy;
    @CreatedDate
    public LocalDateTime createdTime;
}
