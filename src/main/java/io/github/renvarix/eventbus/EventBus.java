/*
 * Delivers published objects asynchronously to listeners registered for their exact runtime class.
 * subscribe appends to a per-class list and returns a Subscription that removes the listener.
 * publish schedules one executor task per listener, and dispatch runs the listener and sends
 * failures to the exception handler. Metrics hooks wrap each step, and a shared shutdown flag
 * makes both subscribe and publish throw once shutdown has run.
 */
package io.github.renvarix.eventbus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBus {

    private static final Logger logger = LoggerFactory.getLogger(EventBus.class);

    /**
     * Keyed by exact class. The lists are copy-on-write, so publish can iterate while listeners
     * are added or removed concurrently.
     */
    private final Map<Class<?>, List<EventListener<?>>> registry = new ConcurrentHashMap<>();
    private final ExecutorService executor;
    private final EventBusExceptionHandler exceptionHandler;
    private final EventBusMetrics metrics;
    private final AtomicBoolean shutdown = new AtomicBoolean(false);

    EventBus(ExecutorService executor,
             EventBusExceptionHandler exceptionHandler,
             EventBusMetrics metrics) {
        this.executor = executor;
        this.exceptionHandler = exceptionHandler;
        this.metrics = metrics;
    }

    public static EventBusBuilder builder() {
        return new EventBusBuilder();
    }

    public <E> Subscription subscribe(Class<E> eventType, EventListener<E> listener) {
        if (shutdown.get()) {
            throw new IllegalStateException("EventBus is shut down");
        }
        List<EventListener<?>> listeners =
                registry.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>());
        listeners.add(listener);
        // The closure holds this list directly. Closing removes one matching occurrence and leaves
        // the list in the map even if it is empty.
        return () -> listeners.remove(listener);
    }

    public void publish(Object event) {
        if (shutdown.get()) {
            throw new IllegalStateException("EventBus is shut down");
        }
        if (event == null) return;

        // Counted before the listener lookup, so events with no listeners still reach onPublish.
        metrics.onPublish(event);

        Class<?> eventType = event.getClass();
        // Exact class match only: a listener subscribed for a supertype or interface is not called
        // for a subclass event.
        List<EventListener<?>> listeners = registry.get(eventType);
        if (listeners == null || listeners.isEmpty()) return;

        for (EventListener<?> raw : listeners) {
            try {
                executor.execute(() -> dispatch(event, raw));
            } catch (RejectedExecutionException e) {
                logger.error("Failed to schedule event dispatch for {}", eventType.getSimpleName(), e);
                // Listeners earlier in the list may already be scheduled when this is thrown.
                throw e;
            }
        }
    }

    private void dispatch(Object event, EventListener<?> listener) {
        metrics.onProcessStart(event, listener);
        try {
            @SuppressWarnings("unchecked")
            EventListener<Object> typed = (EventListener<Object>) listener;
            typed.onEvent(event);
        } catch (Throwable t) {
            metrics.onError(event, listener, t);
            try {
                exceptionHandler.handleException(t,
                        new EventBusExceptionHandler.Context(event, listener));
            } catch (Throwable handlerError) {
                logger.error("Exception handler threw an exception", handlerError);
            }
        } finally {
            // Runs after both success and failure, so a started listener is always reported as
            // finished.
            metrics.onProcessFinish(event, listener);
        }
    }

    /**
     * Initiates an orderly shutdown. In-flight tasks continue;
     * new publishes throw IllegalStateException.
     */
    public void shutdown() {
        // compareAndSet turns repeat calls into no-ops. The executor is shut down even when the
        // caller supplied it.
        if (shutdown.compareAndSet(false, true)) {
            executor.shutdown();
        }
    }

    public boolean isShutdown() {
        return shutdown.get();
    }
}
