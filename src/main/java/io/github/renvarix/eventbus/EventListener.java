package io.github.renvarix.eventbus;

/**
 * Receives only events whose runtime class exactly equals the subscribed type.
 */
@FunctionalInterface
public interface EventListener<E> {

    /**
     * Called when an event is published. This method is invoked asynchronously.
     *
     * @param event the published event
     */
    void onEvent(E event);
}
