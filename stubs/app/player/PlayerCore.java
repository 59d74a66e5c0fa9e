// Stand-in for the media player engine, which no registry reached here serves and which is not
// rebuilt: it holds the state that the player pieces read and keeps the last frame handed to it.
package app.player;

import android.media.MediaFormat;
import android.os.Handler;

import media.Buffer2;

public class PlayerCore {
    public boolean active;
    public boolean enabled;
    public Object target;
    public Handler handler;
    public long lastFrameIndex = -1;
    public long lastFrameTime = -1;

    public void onFrame(long frameIndex, long frameTime, Buffer2 buffer, MediaFormat format) {
        lastFrameIndex = frameIndex;
        lastFrameTime = frameTime;
    }
}
