package cn.talretia.common.support.spring.security.auth;

import java.util.List;

import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;

/**
 * 可按用户查询的授权存储
 */
public interface OAuth2AuthorizationServicePlus extends OAuth2AuthorizationService {

    /**
     * 用户的全部授权，最早的在前
     *
     * @param principalName 用户名
     * @return 授权列表
     */
    List<OAuth2Authorization> findByPrincipalName(String principalName);
}
