/*
 * Reads the current thread's security context to get the signed-in user's name.
 */
package cn.talretia.common.utils;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 当前登录用户
 */
public class CurrentUserUtils {

    /**
     * 当前用户uid，未登录或匿名时为null
     */
    public static String currentUserUidWithNull() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Anonymous tokens report themselves as authenticated, so they need their own check to
        // yield null.
        if (authentication == null || !authentication.isAuthenticated() || authentication instanceof AnonymousAuthenticationToken) {
            return null;
        }
        // The uid returned is whatever name the Authentication reports.
        return authentication.getName();
    }
}
