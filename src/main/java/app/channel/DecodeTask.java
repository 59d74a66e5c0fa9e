/*
 * Carries one decode request's arguments and callback, calls the activity's decoder with them, and
 * wraps the outcome in a dispatch object for the main looper, so the callback is invoked only from
 * the main thread.
 */
package app.channel;

import plugin.MethodResult;

import android.os.Handler;
import android.os.Looper;

import com.eldenia.sublocal.MainActivity;

import java.util.HashMap;
import java.util.concurrent.CancellationException;

/**
 * Runs the decode off the main thread, then posts the result, the cancellation
 * or the error back to the main looper.
 */
public final class DecodeTask implements Runnable {
    public final MainActivity activity;
    public final String inputPath;
    public final int targetSampleRate;
    public final int requestId;
    public final String cacheKey;
    public final MethodResult callback;

    public DecodeTask(final MainActivity activity, final String inputPath, final int targetSampleRate, final int requestId, final String cacheKey, final MethodResult callback) {
        this.activity = activity;
        this.inputPath = inputPath;
        this.targetSampleRate = targetSampleRate;
        this.requestId = requestId;
        this.cacheKey = cacheKey;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            final HashMap<String, Object> result = activity.decodeAudioToWav(targetSampleRate, requestId, inputPath, cacheKey);

            new Handler(Looper.getMainLooper()).post(new ResultDispatch(callback, result, 1));
        } catch (final CancellationException cancellation) {
            // CancellationException is a RuntimeException, so this clause must come before the
            // general one, or a cancellation would be reported as DECODE_ERROR; kind 0 maps it to
            // DECODE_CANCELLED.
            new Handler(Looper.getMainLooper()).post(new CancelDispatch(callback, 0));
        } catch (final Exception exception) {
            // Kind 1 sends DECODE_ERROR with the exception's message, which may be null.
            new Handler(Looper.getMainLooper()).post(new ErrorDispatch(callback, exception, 1));
        }
    }
}
