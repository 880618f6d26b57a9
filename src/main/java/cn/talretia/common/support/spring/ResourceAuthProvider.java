package cn.talretia.common.support.spring;

import java.util.Map;

/**
 * 资源权限提供者，由应用实现
 */
public interface ResourceAuthProvider {

    /**
     * @return 无需认证的路径
     */
    String[] getResourcesWithoutAuth();

    /**
     * @return 路径 → 所需权限
     */
    Map<String, String[]> getResourcesWithAuth();
}
