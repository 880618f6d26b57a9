/*
 * Returns the authenticated principal's name and authorities as one string in a RestResult, for
 * any path under /oauth-demo.
 */
package cn.talretia.ms.demo.web;

import cn.talretia.common.support.spring.mvc.RestResult;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * OAuth2 示例：当前主体
 */
@RestController
public class OAuthDemoController {

    @GetMapping("/oauth-demo/**")
    public RestResult principal() {
        // Reads the caller from the security context, so a request must arrive authenticated.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return RestResult.success(authentication.getName() + " " + authentication.getAuthorities());
    }
}
