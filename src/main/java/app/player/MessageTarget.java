/*
 * One callback for the player's messages: an int code plus an untyped object.
 */
package app.player;

/** Takes the player's messages. */
public interface MessageTarget {
    void handleMessage(int what, Object object);
}
