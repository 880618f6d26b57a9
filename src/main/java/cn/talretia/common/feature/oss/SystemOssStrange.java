/*
 * Returns a token map naming only the SYSTEM type, with no credentials.
 */
package cn.talretia.common.feature.oss;

import java.util.Map;

/**
 * 系统自带存储：上传走应用自身的 multipart
 */
public class SystemOssStrange implements OssHelper {

    @Override
    public Map<String, Object> genToken() {
        return Map.of("thirdType", "SYSTEM");
    }
}
