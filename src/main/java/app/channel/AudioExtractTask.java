/*
 * Runs one audio export as a Runnable and never lets an Exception escape run. It calls the
 * activity's exportAudio with the video path and output name. The resulting map goes into a
 * ResultDispatch, and any failure goes into an ErrorDispatch. Either one is posted to the main
 * looper, so callback is answered on the main thread after run has returned.
 */
package app.channel;

import plugin.MethodResult;

import android.os.Handler;
import android.os.Looper;

import com.eldenia.sublocal.MainActivity;

import java.util.HashMap;

/**
 * Remuxes the audio track off the main thread, then posts the result or the error
 * back to the main looper.
 */
public final class AudioExtractTask implements Runnable {
    /**
     * Passed only to ResultDispatch; the error path uses its own fixed kind.
     */
    public final int kind;
    public final MainActivity activity;
    public final String videoPath;
    public final String outputName;
    public final MethodResult callback;

    public AudioExtractTask(final MainActivity activity, final String videoPath, final String outputName, final MethodResult callback, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.videoPath = videoPath;
        this.outputName = outputName;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // Blocking work. Any Exception from here or from the post below lands in the catch, so
            // a failed post also ends as an error dispatch; an Error still escapes run.
            final HashMap<String, Object> result = activity.exportAudio(videoPath, outputName);

            // Posting only queues the dispatch, so callback fires once the main looper processes
            // its queue, as the tests' settle does with idle().
            new Handler(Looper.getMainLooper()).post(new ResultDispatch(callback, result, kind));
        } catch (final Exception exception) {
            // Kind 0 selects the EXTRACT_ERROR code.
            new Handler(Looper.getMainLooper()).post(new ErrorDispatch(callback, exception, 0));
        }
    }
}
