package io.github.renvarix.eventbus;

public interface EventBusExceptionHandler {

    /**
     * Invoked when a listener throws an exception during event handling.
     *
     * @param exception the thrown exception
     * @param context   the event and listener that caused it
     */
    void handleException(Throwable exception, Context context);

    /**
     * Pairs the event with the listener that threw. The event is never null.
     */
    record Context(Object event, EventListener<?> listener) {}
}
