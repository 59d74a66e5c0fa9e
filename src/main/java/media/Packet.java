package media;

/** Passed along by the player pieces; none of them reads it. */
public class Packet {
}
