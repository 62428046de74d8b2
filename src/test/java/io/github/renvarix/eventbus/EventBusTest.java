/*
 * Exercises EventBus through its builder. Every test except the last routes dispatch through one
 * single-thread pool whose afterExecute hook records any throwable escaping a task. drain shuts
 * the bus down, waits for that pool to terminate and checks that nothing escaped, so later
 * assertions see every dispatch finished. The tests cover exact-class delivery, closing single
 * registrations, the exception handler and metrics callbacks, refusal after shutdown, a rethrown
 * rejection, and separate default executors per bus.
 */
package io.github.renvarix.eventbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EventBusTest {

    /** Runs dispatches one at a time and keeps any throwable that escapes a task. */
    private final List<Throwable> escaped = new CopyOnWriteArrayList<>();
    /**
     * One core and one maximum thread with an unbounded queue run tasks in submission order, which
     * the ordered call list in the metrics test depends on.
     */
    private final ExecutorService executor =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
                @Override
                protected void afterExecute(Runnable task, Throwable thrown) {
                    // thrown is non-null only when the task itself ended by throwing, so failures
                    // the bus catches inside a task never appear here.
                    if (thrown != null) {
                        escaped.add(thrown);
                    }
                }
            };

    /** Shuts the bus down and waits until every dispatch has run. */
    private void drain(EventBus bus) throws InterruptedException {
        bus.shutdown();
        // Termination can only happen because bus.shutdown also shuts this executor down, as the
        // shutdown test asserts.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        // An empty list means no listener or handler failure escaped a dispatch task.
        assertEquals(List.of(), escaped);
    }

    @Test
    void publishReachesListenersOfTheExactClassOnly() throws Exception {
        EventBus bus = EventBus.builder().executor(executor).build();
        List<Object> first = new CopyOnWriteArrayList<>();
        List<Object> second = new CopyOnWriteArrayList<>();
        List<Object> others = new CopyOnWriteArrayList<>();
        bus.subscribe(String.class, first::add);
        bus.subscribe(String.class, second::add);
        bus.subscribe(Integer.class, others::add);
        // The test expects neither the Integer listener nor the Object supertype listener to get
        // "x" or null, so delivery goes by exact runtime class only.
        bus.subscribe(Object.class, others::add);

        bus.publish("x");
        // Publishing null is expected not to throw and to reach no listener.
        bus.publish(null);
        drain(bus);

        assertEquals(List.of("x"), first);
        assertEquals(List.of("x"), second);
        assertEquals(List.of(), others);
    }

    @Test
    void closeStopsOnlyThatRegistration() throws Exception {
        EventBus bus = EventBus.builder().executor(executor).build();
        List<String> closed = new CopyOnWriteArrayList<>();
        List<String> twice = new CopyOnWriteArrayList<>();
        EventListener<String> twiceListener = twice::add;
        // Closed at once, so this registration never receives anything.
        bus.subscribe(String.class, closed::add).close();
        bus.subscribe(String.class, twiceListener);
        // The same listener instance is registered twice, and closing the second registration must
        // leave the first active, so "x" arrives exactly once.
        bus.subscribe(String.class, twiceListener).close();

        bus.publish("x");
        drain(bus);

        assertEquals(List.of(), closed);
        assertEquals(List.of("x"), twice);
    }

    @Test
    void failingListenerGoesToTheHandlerAndOthersStillReceive() throws Exception {
        List<Throwable> handled = new CopyOnWriteArrayList<>();
        List<EventBusExceptionHandler.Context> contexts = new CopyOnWriteArrayList<>();
        EventBus bus = EventBus.builder().executor(executor)
                .exceptionHandler((exception, context) -> {
                    handled.add(exception);
                    contexts.add(context);
                    // The handler failing as well must not escape the task, since drain requires
                    // escaped to be empty, nor stop the second listener getting both events.
                    throw new IllegalStateException("handler fails too");
                })
                .build();
        RuntimeException failure = new RuntimeException("listener fails");
        EventListener<String> failing = event -> {
            throw failure;
        };
        List<String> received = new CopyOnWriteArrayList<>();
        bus.subscribe(String.class, failing);
        bus.subscribe(String.class, received::add);

        bus.publish("x");
        bus.publish("y");
        drain(bus);

        assertEquals(List.of(failure, failure), handled);
        // Context is compared with equals, pairing the first event with the failing listener
        // instance.
        assertEquals(new EventBusExceptionHandler.Context("x", failing), contexts.get(0));
        assertEquals(List.of("x", "y"), received);
    }

    @Test
    void metricsSeeEveryPublishAndDispatch() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        EventBus bus = EventBus.builder().executor(executor)
                .metrics(new EventBusMetrics() {
                    public void onPublish(Object event) {
                        calls.add("publish " + event);
                    }
                    public void onProcessStart(Object event, EventListener<?> listener) {
                        calls.add("start " + event);
                    }
                    public void onProcessFinish(Object event, EventListener<?> listener) {
                        calls.add("finish " + event);
                    }
                    public void onError(Object event, EventListener<?> listener, Throwable t) {
                        calls.add("error " + t.getMessage());
                    }
                })
                .build();
        bus.subscribe(String.class, event -> {
            throw new IllegalStateException("boom");
        });
        bus.subscribe(String.class, event -> {});

        bus.publish(1);
        bus.publish("x");
        drain(bus);

        // Expected order: both publishes are recorded before any dispatch starts, and the Integer
        // 1 has no listener, so it gets no start. The failing listener's error falls between its
        // start and finish, and the second listener then starts and finishes cleanly.
        assertEquals(List.of("publish 1", "publish x", "start x", "error boom", "finish x",
                "start x", "finish x"), calls);
    }

    @Test
    void shutdownRefusesFurtherUseAndStopsTheExecutor() throws Exception {
        EventBus bus = EventBus.builder().executor(executor).build();

        drain(bus);
        // A second shutdown is expected to be harmless.
        bus.shutdown();

        assertTrue(bus.isShutdown());
        assertTrue(executor.isShutdown());
        assertThrows(IllegalStateException.class, () -> bus.publish("x"));
        assertThrows(IllegalStateException.class, () -> bus.subscribe(String.class, event -> {}));
    }

    @Test
    void publishRethrowsARejectedDispatch() {
        // A pool that is already shut down rejects the dispatch task, and publish is expected to
        // pass that RejectedExecutionException to the caller.
        executor.shutdown();
        EventBus bus = EventBus.builder().executor(executor).build();
        bus.subscribe(String.class, event -> {});

        assertThrows(RejectedExecutionException.class, () -> bus.publish("x"));
    }

    @Test
    void busesFromOneBuilderHaveTheirOwnDefaultExecutor() throws Exception {
        EventBusBuilder builder = EventBus.builder();
        EventBus first = builder.build();
        // Two builds from one builder, where shutting down first must not stop the executor second
        // relies on.
        EventBus second = builder.build();
        CompletableFuture<String> received = new CompletableFuture<>();
        second.subscribe(String.class, received::complete);

        first.shutdown();
        second.publish("still");

        // A bounded wait makes a stalled dispatch fail the test instead of hanging it.
        assertEquals("still", received.get(5, TimeUnit.SECONDS));
        // Shuts down the second bus, which the test has not stopped yet.
        second.shutdown();
    }
}
