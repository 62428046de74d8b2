/*
 * Collects optional settings for an EventBus and fills in defaults for any left unset when build
 * is called. The defaults are a cached thread pool, a handler that logs the event and listener
 * class names, and metrics whose hooks do nothing.
 */
package io.github.renvarix.eventbus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBusBuilder {

    private static final Logger logger = LoggerFactory.getLogger(EventBusBuilder.class);

    private ExecutorService executor;
    private EventBusExceptionHandler exceptionHandler;
    private EventBusMetrics metrics;

    EventBusBuilder() {}

    public EventBusBuilder executor(ExecutorService executor) {
        this.executor = executor;
        return this;
    }

    public EventBusBuilder exceptionHandler(EventBusExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
        return this;
    }

    public EventBusBuilder metrics(EventBusMetrics metrics) {
        this.metrics = metrics;
        return this;
    }

    public EventBus build() {
        // Read into a local, so a default pool is created for each build rather than stored in the
        // builder.
        ExecutorService executor = this.executor;
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        if (exceptionHandler == null) {
            exceptionHandler = (exception, context) ->
                    logger.error("Error handling event {} in listener {}",
                            context.event().getClass().getSimpleName(),
                            context.listener().getClass().getName(), exception);
        }
        if (metrics == null) {
            // An anonymous class with no overrides inherits every empty default hook.
            metrics = new EventBusMetrics() {};
        }
        return new EventBus(executor, exceptionHandler, metrics);
    }
}
