/*
 * Runtime annotation on a method or class; its value names the routing key
 * DynamicDataSourceWrapper selects for each call.
 */
package cn.talretia.common.support.spring.aop.dds;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指定方法或类使用的数据源
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DynamicDataSource {
    String value();
}
