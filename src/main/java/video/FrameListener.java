/*
 * Each call gives a frame's index and time with its Buffer2 and MediaFormat.
 */
package video;

import android.media.MediaFormat;

import media.Buffer2;

/** Takes the decoded frames of a video. */
public interface FrameListener {
    void onFrame(long frameIndex, long frameTime, Buffer2 buffer, MediaFormat format);
}
