package cn.talretia.common.support.spring.security.auth;

import java.util.Map;

import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;

/**
 * 客户端附加信息，由应用实现
 */
public interface ClientExtInfoExtractor {

    /**
     * @param client 客户端
     * @return 令牌的附加信息
     */
    Map<String, Object> extract(RegisteredClient client);
}
