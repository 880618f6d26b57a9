/*
 * Provides Aliyun OSS upload credentials by taking the STS-based token map from the client and
 * tagging it with provider type ALI.
 */
package cn.talretia.common.third.ali;

import cn.talretia.common.feature.oss.OssHelper;
import cn.talretia.common.third.ali.client.AliOssTokenGenClient;

import java.util.Map;

/**
 * 阿里云 OSS
 */
public class AliOssStrange implements OssHelper {
    private final AliOssTokenGenClient aliOssTokenGenClient;

    public AliOssStrange(AliOssTokenGenClient aliOssTokenGenClient) {
        this.aliOssTokenGenClient = aliOssTokenGenClient;
    }

    @Override
    public Map<String, Object> genToken() {
        // The client returns a fresh HashMap, which is what lets the tag be added here.
        Map<String, Object> token = this.aliOssTokenGenClient.genToken();
        token.put("thirdType", "ALI");
        return token;
    }
}
