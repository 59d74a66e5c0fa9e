/*
 * sendMessage queues a what/arg1/arg2 Message to the session's own handler; it ignores closed,
 * which callers must check themselves.
 */
package app.player;

import android.os.Handler;

/** A player session that takes messages on its Handler until it is closed. */
public class Session {
    public final Handler handler;
    public boolean closed;

    public Session(Handler handler) {
        this.handler = handler;
    }

    public void sendMessage(int what, int arg1, int arg2) {
        handler.obtainMessage(what, arg1, arg2).sendToTarget();
    }
}
