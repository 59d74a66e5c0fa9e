package app.player;

import media.Header;

import source.HeaderSource;

/** Pairs an object with the header taken from its source. */
public final class SampleHolder implements SampleSource {
    public final Object sample;
    public Header header;

    public SampleHolder(Object sample, HeaderSource source) {
        this.sample = sample;
        // The header is copied once, so later changes to source.header are not seen; source must
        // be non-null.
        this.header = source.header;
    }

    @Override
    public Object getValue() {
        return sample;
    }

    @Override
    public Header getHeader() {
        return header;
    }
}
