/*
 * Keeps the application context in a static field once Spring injects it, so code outside the
 * container can fetch beans; getBean must only run after that injection, while before it the field
 * is still null.
 */
package cn.talretia.common.support;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 静态获取Spring容器中的bean
 */
public class SpringContextUtils implements ApplicationContextAware {
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        SpringContextUtils.applicationContext = applicationContext;
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }
}
