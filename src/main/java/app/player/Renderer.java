package app.player;

import media.Packet;

/** Holds a packet and reports a position. */
public interface Renderer {
    void queue(Packet packet);

    Packet dequeue();

    long getPosition();

    /**
     * Implementations that keep this default always report not ready.
     */
    default boolean isReady() {
        return false;
    }
}
