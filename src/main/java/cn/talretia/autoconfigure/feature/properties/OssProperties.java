/*
 * Binds the yqfw.feature.oss settings for FeatureOssAutoConfig: the provider choice, a bucket
 * shared by all providers, an access domain, and per-provider ali and qiniu blocks. Getters and
 * setters expose each field to property binding.
 */
package cn.talretia.autoconfigure.feature.properties;

import cn.talretia.autoconfigure.feature.enums.ThirdType;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "yqfw.feature.oss")
public class OssProperties {

    /**
     * Bound from the third-type text, so a value outside ThirdType fails enum conversion during
     * binding. The auto-config conditions test the raw property text instead.
     */
    private ThirdType thirdType;
    private String accessDomain;
    private String bucket;
    /**
     * Both nested blocks start non-null, so the auto-configs can call getAli() or getQiniu() even
     * when that block is absent from the configuration.
     */
    private Ali ali = new Ali();
    private Qiniu qiniu = new Qiniu();

    public ThirdType getThirdType() {
        return this.thirdType;
    }

    public String getAccessDomain() {
        return this.accessDomain;
    }

    public String getBucket() {
        return this.bucket;
    }

    public Ali getAli() {
        return this.ali;
    }

    public Qiniu getQiniu() {
        return this.qiniu;
    }

    public void setThirdType(final ThirdType thirdType) {
        this.thirdType = thirdType;
    }

    public void setAccessDomain(final String accessDomain) {
        this.accessDomain = accessDomain;
    }

    public void setBucket(final String bucket) {
        this.bucket = bucket;
    }

    public void setAli(final Ali ali) {
        this.ali = ali;
    }

    public void setQiniu(final Qiniu qiniu) {
        this.qiniu = qiniu;
    }

    public static class Ali {
        private String region;
        /**
         * Raw text handed to CacheConverter in the ALI branch to build the token Cache.
         */
        private String tokenCache;

        public String getRegion() {
            return this.region;
        }

        public String getTokenCache() {
            return this.tokenCache;
        }

        public void setRegion(final String region) {
            this.region = region;
        }

        public void setTokenCache(final String tokenCache) {
            this.tokenCache = tokenCache;
        }
    }

    public static class Qiniu {
        private String accessKey;
        private String secretKey;
        /**
         * Uses a wrapper type, so it stays null when unset rather than defaulting to zero.
         */
        private Long tokenExpiration;
        /**
         * A free-form map passed unchanged to QiniuOssTokenGenClient; it is null when not
         * configured.
         */
        private Map<String, Object> policy;

        public String getAccessKey() {
            return this.accessKey;
        }

        public String getSecretKey() {
            return this.secretKey;
        }

        public Long getTokenExpiration() {
            return this.tokenExpiration;
        }

        public Map<String, Object> getPolicy() {
            return this.policy;
        }

        public void setAccessKey(final String accessKey) {
            this.accessKey = accessKey;
        }

        public void setSecretKey(final String secretKey) {
            this.secretKey = secretKey;
        }

        public void setTokenExpiration(final Long tokenExpiration) {
            this.tokenExpiration = tokenExpiration;
        }

        public void setPolicy(final Map<String, Object> policy) {
            this.policy = policy;
        }
    }
}
