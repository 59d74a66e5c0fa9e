/*
 * One mutable public Header field; readers see whatever was last assigned, null at first.
 */
package source;

import media.Header;

/** Holds the header of a sample's source. */
public class HeaderSource {
    public Header header;
}
