/*
 * The first enqueue drains pending on the calling thread. An enqueue made from inside a running
 * task only adds to the deque and returns.
 */
package tasks;

import java.util.ArrayDeque;

/**
 * Runs each task once, in the order enqueued. A task enqueued while another runs waits for it.
 */
public final class TaskQueue {
    private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
    private boolean running;

    public void enqueue(Runnable task) {
        pending.add(task);
        if (running) return;
        running = true;
        try {
            Runnable next;
            while ((next = pending.poll()) != null) next.run();
        } finally {
            // Cleared even when a task throws, so later enqueues still drain; tasks left in
            // pending then run on the next enqueue.
            running = false;
        }
    }
}
