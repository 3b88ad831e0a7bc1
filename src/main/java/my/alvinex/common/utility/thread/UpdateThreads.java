/*
 * Holds every registered update worker in one static list. interruptAllThreads interrupts each one
 * and empties the list, so a thread added afterwards is untouched until the next call.
 */
package my.alvinex.common.utility.thread;

import java.util.ArrayList;
import java.util.List;

/**
 * The update's worker threads, kept so that a retry or the jump to Unity can stop them all.
 */
public class UpdateThreads {
    private static final List<Thread> threads = new ArrayList<>();

    public static synchronized void addThread(Thread thread) {
        threads.add(thread);
    }

    public static synchronized void interruptAllThreads() {
        for (Thread thread : threads) {
            thread.interrupt();
        }
        threads.clear();
    }
}
