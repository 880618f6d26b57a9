package cn.talretia.common.support.spring.security.auth;

import java.util.Set;

import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;

/**
 * 客户端授权范围转换，由应用实现
 */
public interface ClientScopeConverter {

    /**
     * @param client          客户端
     * @param requestedScopes 请求的范围
     * @return 授予的范围
     */
    Set<String> convert(RegisteredClient client, Set<String> requestedScopes);
}
