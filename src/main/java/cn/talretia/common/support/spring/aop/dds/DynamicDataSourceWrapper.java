/*
 * Around advice for calls to methods or classes that carry DynamicDataSource. It sets that
 * annotation's key as the thread's routing key in DynamicRoutingDataSource, runs the call, and
 * then restores the key that was set before, even when the call throws. Highest precedence makes
 * it the outermost ordered advice, so the key is already in place when lower-precedence advice
 * runs.
 */
package cn.talretia.common.support.spring.aop.dds;

import cn.talretia.common.support.spring.data.DynamicRoutingDataSource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.Order;

/**
 * 切换@DynamicDataSource指定的数据源，在事务之前执行，结束后恢复
 */
@Aspect
@Order(Ordered.HIGHEST_PRECEDENCE)
public class DynamicDataSourceWrapper {

    @Around("@annotation(cn.talretia.common.support.spring.aop.dds.DynamicDataSource) || @within(cn.talretia.common.support.spring.aop.dds.DynamicDataSource)")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        // An annotation on the method wins; the class-level annotation on the target object is the
        // fallback, which covers the @within match.
        DynamicDataSource annotation = AnnotatedElementUtils.findMergedAnnotation(signature.getMethod(), DynamicDataSource.class);
        if (annotation == null) {
            annotation = AnnotatedElementUtils.findMergedAnnotation(joinPoint.getTarget().getClass(), DynamicDataSource.class);
        }
        // Keeping the previous key lets a nested annotated call restore the outer key instead of
        // dropping back to the primary.
        String previous = DynamicRoutingDataSource.current();
        DynamicRoutingDataSource.use(annotation.value());
        try {
            return joinPoint.proceed();
        } finally {
            // With no outer key the ThreadLocal entry is removed, so a pooled thread does not
            // carry the key into later work.
            if (previous == null) {
                DynamicRoutingDataSource.clear();
            } else {
                DynamicRoutingDataSource.use(previous);
            }
        }
    }
}
