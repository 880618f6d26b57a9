/*
 * Spring Data JPA repository for Demo entities keyed by Long id.
 */
package cn.talretia.ms.demo.repository.jpa.dao;

import cn.talretia.ms.demo.repository.jpa.entity.Demo;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DemoDao extends JpaRepository<Demo, Long> {
}
