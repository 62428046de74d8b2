/*
 * Handle whose close unregisters a listener, declared without checked exceptions.
 */
package io.github.renvarix.eventbus;

public interface Subscription extends AutoCloseable {

    /**
     * Cancels the subscription.
     */
    @Override
    void close();
}
