/*
 * Repository base class that adds no behaviour to SimpleJpaRepository; its constructor passes the
 * entity metadata and the entity manager straight through.
 */
package cn.talretia.common.support.hibernate.persistence.dao.impl;

import jakarta.persistence.EntityManager;

import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;

/**
 * 所有Repository的基类
 */
public class BaseDaoImpl<T, ID> extends SimpleJpaRepository<T, ID> {

    public BaseDaoImpl(JpaEntityInformation<T, ?> entityInformation, EntityManager entityManager) {
        super(entityInformation, entityManager);
    }
}
