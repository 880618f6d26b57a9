/*
 * Thin wrapper over Spring's ApplicationEventPublisher; each object passed to emit is published to
 * the application's listeners.
 */
package cn.talretia.common.support.spring.aop.event;

import org.springframework.context.ApplicationEventPublisher;

/**
 * 通过Spring发布事件
 */
public class SpringEventEmitter {
    private final ApplicationEventPublisher publisher;

    public SpringEventEmitter(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    public void emit(Object event) {
        this.publisher.publishEvent(event);
    }
}
