/*
 * Null-safe string checks plus a shared UTF-8 constant.
 */
package cn.talretia.common.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 字符串工具
 */
public class StringUtilPlus {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    /**
     * Returns true for null, empty or all-whitespace text. Character.isWhitespace excludes the
     * no-break space, so a lone no-break space is not blank.
     */
    public static boolean isBlank(CharSequence cs) {
        if (cs == null) {
            return true;
        }
        for (int i = 0; i < cs.length(); i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    /**
     * Only null and empty fail here; " " counts as not empty yet is blank.
     */
    public static boolean isNotEmpty(CharSequence cs) {
        return cs != null && cs.length() > 0;
    }
}
