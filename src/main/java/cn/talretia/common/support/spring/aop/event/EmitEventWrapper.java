/*
 * Runs after an EmitEvent-annotated method returns normally and passes its return value to
 * SpringEventEmitter for publishing; a call that throws publishes nothing.
 */
package cn.talretia.common.support.spring.aop.event;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;

/**
 * 带@EmitEvent的方法返回后，非空返回值作为事件发布
 */
@Aspect
public class EmitEventWrapper {
    private final SpringEventEmitter springEventEmitter;

    public EmitEventWrapper(SpringEventEmitter springEventEmitter) {
        this.springEventEmitter = springEventEmitter;
    }

    @AfterReturning(pointcut = "@annotation(cn.talretia.common.support.spring.aop.event.EmitEvent)", returning = "event")
    public void emit(Object event) {
        // A null return, which includes void methods, publishes nothing.
        if (event != null) {
            this.springEventEmitter.emit(event);
        }
    }
}
