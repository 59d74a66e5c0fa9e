package app.player;

import tasks.TaskQueue;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Executor that hands tasks to a task queue (kind 0) or posts them to a Handler.
 */
public final class ExecutorAdapter implements Executor {
    public final int kind;
    public final Object target;

    public ExecutorAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void execute(Runnable command) {
        // The target must match the kind: TaskQueue for kind 0, Handler for any other kind. A
        // mismatch throws on the first execute, not in the constructor.
        switch (kind) {
            case 0:
                ((TaskQueue) target).enqueue(command);
                break;
            default:
                ((Handler) target).post(command);
                break;
        }
    }
}
