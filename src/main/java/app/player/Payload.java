package app.player;

/** Passed along by the player pieces; none of them reads it. */
public class Payload {
}
