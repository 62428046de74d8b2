/*
 * Optional hooks EventBus calls around publishing and each listener invocation; every method
 * defaults to doing nothing.
 */
package io.github.renvarix.eventbus;

public interface EventBusMetrics {

    default void onPublish(Object event) {}
    default void onProcessStart(Object event, EventListener<?> listener) {}
    default void onProcessFinish(Object event, EventListener<?> listener) {}
    default void onError(Object event, EventListener<?> listener, Throwable throwable) {}
}
