package app.player;

import android.media.MediaFormat;

import media.Buffer2;
import video.FrameListener;

import java.util.Objects;

/**
 * Forwards each frame to the wrapped listener and then to the player, in that order.
 */
public final class FrameForwarder implements FrameListener {
    public final PlayerCore player;
    public final FrameListener listener;

    public FrameForwarder(PlayerCore player, FrameListener listener) {
        this.player = player;
        this.listener = listener;
    }

    @Override
    public void onFrame(long frameIndex, long frameTime, Buffer2 buffer, MediaFormat format) {
        // Throws NullPointerException when player is null, before the listener sees the frame.
        Objects.requireNonNull(this.player);
        // If the listener throws, the player never receives this frame.
        this.listener.onFrame(frameIndex, frameTime, buffer, format);
        this.player.onFrame(frameIndex, frameTime, buffer, format);
    }
}
