/*
 * Holds values bound from "yqfw.param-sign": a flag, a secret string, a Duration and a list of
 * path patterns.
 */
package cn.talretia.autoconfigure.spring.properties;

import java.time.Duration;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "yqfw.param-sign")
public class ParamSignProperties {

    private boolean enabled;
    /**
     * No field except enabled has a default, so secretKey, timestampRange and ignorePathPattern
     * stay null when their keys are unset.
     */
    private String secretKey;
    /**
     * Spring Boot converts the text to a Duration, e.g. "5m" or "PT5M" gives five minutes, while a
     * bare number such as 300 is read as milliseconds.
     */
    private Duration timestampRange;
    private List<String> ignorePathPattern;

    public boolean isEnabled() {
        return enabled;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public Duration getTimestampRange() {
        return timestampRange;
    }

    /**
     * Binds from indexed keys like ignore-path-pattern[0] or from one comma-separated value.
     */
    public List<String> getIgnorePathPattern() {
        return ignorePathPattern;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setSecretKey(final String secretKey) {
        this.secretKey = secretKey;
    }

    public void setTimestampRange(final Duration timestampRange) {
        this.timestampRange = timestampRange;
    }

    public void setIgnorePathPattern(final List<String> ignorePathPattern) {
        this.ignorePathPattern = ignorePathPattern;
    }
}
