package cn.talretia.common.third.qiniu.client;

import java.util.Map;

/**
 * 七牛云上传凭证
 */
public class QiniuOssTokenGenClient {
    private final String accessKey;
    private final String secretKey;
    private final Long tokenExpiration;
    private final String bucket;
    private final Map<String, Object> policy;

    public QiniuOssTokenGenClient(String accessKey, String secretKey, Long tokenExpiration, String bucket,
                                  Map<String, Object> policy) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.tokenExpiration = tokenExpiration;
        this.bucket = bucket;
        this.policy = policy;
    }

    public Map<String, Object> genToken() {
        throw new UnsupportedOperationException("TODO");
    }
}
