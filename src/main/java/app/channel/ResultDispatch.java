package app.channel;

import plugin.MethodResult;

import java.util.HashMap;

/**
 * Delivers a result map to the callback's success path; every kind does the same.
 */
public final class ResultDispatch implements Runnable {
    public final int kind;
    public final MethodResult callback;
    public final HashMap<String, Object> result;

    public ResultDispatch(final MethodResult callback, final HashMap<String, Object> result, final int kind) {
        this.kind = kind;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        // Kind never changes the outcome; a null map is passed on as is.
        callback.success(result);
    }
}
