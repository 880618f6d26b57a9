/*
 * Sets up the JPA layer: auditing, transactions, repository scanning, password hashing and id
 * generation. One of two nested classes handles repository scanning, picked by whether Spring Data
 * Envers is on the classpath, and both use BaseDaoImpl as the repository base. Auditing looks up
 * the auditorProvider and dateTimeProvider beans by name. The NumberGenHelper bean receives the
 * SnowflakeIdWorker bean, and both read IdGenProperties.
 */
package cn.talretia.autoconfigure.spring;

import cn.talretia.autoconfigure.spring.properties.IdGenProperties;
import cn.talretia.common.support.NumberGenHelper;
import cn.talretia.common.support.SpringContextUtils;
import cn.talretia.common.support.hibernate.persistence.dao.impl.BaseDaoImpl;
import cn.talretia.common.support.hibernate.persistence.id.SnowflakeIdWorker;
import cn.talretia.common.utils.CurrentUserUtils;

import jakarta.annotation.Resource;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.auditing.DateTimeProvider;
import org.springframework.data.domain.AuditorAware;
import org.springframework.data.envers.repository.config.EnableEnversRepositories;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * 数据访问层自动配置
 *
 */
@Configuration
@EnableJpaAuditing(auditorAwareRef = "auditorProvider", dateTimeProviderRef = "dateTimeProvider")
@EnableTransactionManagement
@EnableConfigurationProperties({
        IdGenProperties.class
})
public class ApplicationDaoAutoConfig {

    @Resource
    private IdGenProperties idGenProperties;

    // Used when Envers is absent. The two nested classes test the same class name in opposite
    // ways, so exactly one applies. An empty yqfw.scan.entity adds no package, and yqfw.scan.dao
    // defaults to the common dao package.
    @Configuration
    @ConditionalOnMissingClass("org.springframework.data.envers.repository.config.EnableEnversRepositories")
    @EntityScan(basePackages = {"cn.talretia.ms.*.repository.jpa.entity", "${yqfw.scan.entity:}"})
    @EnableJpaRepositories(basePackages = {"cn.talretia.ms.*.repository.jpa.dao", "${yqfw.scan.dao:cn.talretia.common.support.hibernate.persistence.dao}"}, repositoryBaseClass = BaseDaoImpl.class)
    public static class JpaAutoConfig {
    }

    // The Envers variant also scans the common envers entity package.
    @Configuration
    @ConditionalOnClass(name = "org.springframework.data.envers.repository.config.EnableEnversRepositories")
    @EntityScan(basePackages = {"cn.talretia.common.support.hibernate.envers", "cn.talretia.ms.*.repository.jpa.entity", "${yqfw.scan.entity:}"})
    @EnableEnversRepositories(basePackages = {"cn.talretia.ms.*.repository.jpa.dao", "${yqfw.scan.dao:cn.talretia.common.support.hibernate.persistence.dao}"}, repositoryBaseClass = BaseDaoImpl.class)
    public static class JpaEnversAutoConfig {
    }

    @Bean
    public SpringContextUtils springContextUtils() {
        return new SpringContextUtils();
    }

    /**
     * Jpa审计创建/修改用户信息，取当前用户uid
     */
    @Bean
    @ConditionalOnClass(AuditorAware.class)
    public AuditorAware<String> auditorProvider() {
        // The method name must stay auditorProvider to match auditorAwareRef. With no current user
        // the Optional is empty, and auditing records no user.
        return () -> Optional.ofNullable(CurrentUserUtils.currentUserUidWithNull());
    }

    /**
     * Jpa审计创建/修改时间信息，使用系统当前时间
     */
    @Bean
    @ConditionalOnClass(DateTimeProvider.class)
    public DateTimeProvider dateTimeProvider() {
        // The name must match dateTimeProviderRef. LocalDateTime carries no offset, so stored
        // values depend on the host zone: an instant of 02:00 UTC is stored as 10:00 on a UTC+8
        // host.
        return () -> Optional.of(LocalDateTime.now(ZoneId.systemDefault()));
    }

    /**
     * 密码加密
     */
    @Bean
    @ConditionalOnClass(PasswordEncoder.class)
    public PasswordEncoder passwordEncoder() {
        // A delegating encoder: stored hashes carry an {id} prefix naming their algorithm, and new
        // passwords are encoded with bcrypt by default.
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }

    //----------------------------id 工具-------------------------------------------------
    @Bean
    public SnowflakeIdWorker snowflakeIdWorker() {
        // Epoch, data center id and worker id come straight from IdGenProperties, with no checks
        // here.
        return new SnowflakeIdWorker(idGenProperties.getEpoch(), idGenProperties.getDataCenterId(), idGenProperties.getWorkerId());
    }

    @Bean
    public NumberGenHelper noGenHelper(SnowflakeIdWorker snowflakeIdWorker) {
        // Receives the SnowflakeIdWorker bean as a parameter, so the helper shares that one
        // instance; the prefix comes from specialPrefix.
        return new NumberGenHelper(this.idGenProperties.getSpecialPrefix(), snowflakeIdWorker);
    }
}
