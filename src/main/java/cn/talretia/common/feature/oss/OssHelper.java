package cn.talretia.common.feature.oss;

import java.util.Map;

/**
 * 对象存储上传凭证
 */
public interface OssHelper {

    /**
     * @return 客户端上传所需信息，含 thirdType
     */
    Map<String, Object> genToken();
}
