/*
 * Runs a bus on a single-thread executor and subscribes two String listeners and one Integer
 * listener. It publishes a mix of events before and after closing one String subscription. It then
 * shuts the bus down, waits for the executor to finish, and prints what each list collected.
 */
package io.github.renvarix.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Example run by the README: two event types, a closed subscription and a failing listener.
 */
public class EventBusExample {

    public static void main(String[] args) throws InterruptedException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        EventBus bus = EventBus.builder().executor(executor).build();

        // Copy-on-write lists let listeners add from the executor's thread while main reads the
        // lists afterwards.
        List<String> words = new CopyOnWriteArrayList<>();
        List<String> shouted = new CopyOnWriteArrayList<>();
        List<Integer> numbers = new CopyOnWriteArrayList<>();
        bus.subscribe(String.class, words::add);
        Subscription shouting = bus.subscribe(String.class, word -> shouted.add(word.toUpperCase()));
        bus.subscribe(Integer.class, number -> {
            if (number < 0) {
                throw new IllegalArgumentException("negative number " + number);
            }
            numbers.add(number);
        });

        bus.publish("hello");
        bus.publish("world");
        bus.publish(1);
        // -2 makes the Integer listener throw before adding, so it never lands in numbers.
        bus.publish(-2);
        bus.publish(3);
        // Only the upper-casing registration ends, and "quiet" is still offered to words::add.
        shouting.close();
        bus.publish("quiet");
        bus.publish(4);

        bus.shutdown();
        // Waiting for the executor after bus shutdown lets every queued dispatch finish before the
        // lists are printed.
        executor.awaitTermination(5, TimeUnit.SECONDS);
        System.out.println("words:   " + words);
        System.out.println("shouted: " + shouted);
        System.out.println("numbers: " + numbers);
    }
}
