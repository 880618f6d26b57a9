/*
 * Builds Aliyun OSS upload credentials: temporary STS credentials are obtained through
 * redisHelper, keyed by bucket name, and region and bucket are then added so an uploader knows
 * where to send files.
 */
package cn.talretia.common.third.ali.client;

import cn.talretia.common.feature.redis.Cache;
import cn.talretia.common.feature.redis.RedisHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 阿里云 OSS 临时凭证
 */
public class AliOssTokenGenClient {
    private final AliStsClient aliStsClient;
    private final String roleArn;
    private final String region;
    private final String bucket;
    private final RedisHelper redisHelper;
    private final Cache tokenCache;

    public AliOssTokenGenClient(AliStsClient aliStsClient, String roleArn, String region, String bucket,
                                RedisHelper redisHelper, Cache tokenCache) {
        this.aliStsClient = aliStsClient;
        this.roleArn = roleArn;
        this.region = region;
        this.bucket = bucket;
        this.redisHelper = redisHelper;
        this.tokenCache = tokenCache;
    }

    public Map<String, Object> genToken() {
        // The STS call sits in a loader handed to redisHelper and uses role session name
        // oss-<bucket>. The result is copied into a new HashMap so the additions below, and any
        // made later by callers, do not alter the map redisHelper returned.
        Map<String, Object> token = new HashMap<>(this.redisHelper.get(this.tokenCache, this.bucket, () -> this.aliStsClient.assumeRole(this.roleArn, "oss-" + this.bucket)));
        token.put("region", this.region);
        token.put("bucket", this.bucket);
        return token;
    }
}
