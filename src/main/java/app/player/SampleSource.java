/*
 * Pairs an untyped sample value with its media Header through two getters.
 */
package app.player;

import media.Header;

/** A sample and the header that goes with it. */
public interface SampleSource {
    Object getValue();

    Header getHeader();
}
