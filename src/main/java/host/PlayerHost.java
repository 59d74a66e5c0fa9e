/*
 * The session is held as a plain Object, so users must cast it.
 */
package host;

/** Owns the player's session. */
public class PlayerHost {
    public Object session;
}
