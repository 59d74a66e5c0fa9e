/*
 * Keeps a frame listener and a link to a further chain, both set only through handleMessage;
 * frames go to the listener, while release and flush just walk down the links and stop at the last
 * one.
 */
package app.player;

import android.media.MediaFormat;

import media.Buffer2;
import video.FrameListener;

/**
 * Holds a frame listener (message 7) and the next chain link (message 8),
 * forwarding each frame to the listener when one is set.
 */
public final class ListenerChain implements FrameListener, MessageTarget {
    public FrameListener listener;
    public ListenerChain next;

    @Override
    public void handleMessage(int what, Object object) {
        switch (what) {
            case 8:
                this.next = (ListenerChain) object;
                break;
            case 10000:
                // Message 10000 accepts only a null payload; any other object raises
                // ClassCastException.
                if (object != null) throw new ClassCastException();
                break;
            case 7:
                this.listener = (FrameListener) object;
                break;
        }
    }

    @Override
    public void onFrame(long frameIndex, long frameTime, Buffer2 buffer, MediaFormat format) {
        // Copied to a local so the null check and the call use the same listener even if message 7
        // replaces it meanwhile.
        FrameListener dispatchTarget = listener;
        if (dispatchTarget != null) {
            dispatchTarget.onFrame(frameIndex, frameTime, buffer, format);
        }
    }

    public final void release() {
        ListenerChain chain = next;
        if (chain != null) chain.release();
    }

    public final void flush() {
        ListenerChain chain = next;
        if (chain != null) chain.flush();
    }
}
