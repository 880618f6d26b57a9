/*
 * Provides Qiniu upload credentials by taking the signed upload token from the client and tagging
 * it with provider type QINIU.
 */
package cn.talretia.common.third.qiniu;

import cn.talretia.common.feature.oss.OssHelper;
import cn.talretia.common.third.qiniu.client.QiniuOssTokenGenClient;

import java.util.Map;

/**
 * 七牛云 OSS
 */
public class QiniuOssStrange implements OssHelper {
    private final QiniuOssTokenGenClient qiniuOssTokenGenClient;

    public QiniuOssStrange(QiniuOssTokenGenClient qiniuOssTokenGenClient) {
        this.qiniuOssTokenGenClient = qiniuOssTokenGenClient;
    }

    @Override
    public Map<String, Object> genToken() {
        // The client returns a fresh HashMap, which is what lets this put succeed.
        Map<String, Object> token = this.qiniuOssTokenGenClient.genToken();
        token.put("thirdType", "QINIU");
        return token;
    }
}
