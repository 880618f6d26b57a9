/*
 * Registers an AliStsClient bean only when yqfw.third.ali.sts.enabled is present and not "false".
 * The nested StsConfig enables binding of AliStsProperties and builds the client from its key id,
 * secret, token expiration and endpoint.
 */
package cn.talretia.autoconfigure.third;

import cn.talretia.autoconfigure.spring.properties.AliStsProperties;
import cn.talretia.common.third.ali.client.AliStsClient;

import jakarta.annotation.Resource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AliAutoConfig {

    @Configuration
    @EnableConfigurationProperties({AliStsProperties.class})
    @ConditionalOnProperty(prefix = "yqfw.third.ali.sts", name = "enabled")
    public static class StsConfig {
        // Filled by injection before the @Bean method runs, which reads it directly.
        @Resource
        private AliStsProperties aliStsProperties;

        @Bean
        public AliStsClient aliStsClient() {
            // toString() is called on the token expiration, so an unset expiration makes bean
            // creation fail with a NullPointerException; the client gets its string form.
            return new AliStsClient(aliStsProperties.getKeyId(), aliStsProperties.getKeySecret(), aliStsProperties.getTokenExpiration().toString(), aliStsProperties.getEndpoint());
        }
    }
}
