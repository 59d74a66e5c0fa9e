/*
 * Collects bytes into a growing array while pending. setState starts collection when its argument
 * equals total, append copies data in, consume drops a trailing length and ends collection, and
 * reset clears both flags.
 */
package app.player;

import util.Checks;

import java.util.Arrays;

public final class SampleBuffer {
    public boolean pending;
    public boolean consumed;
    public Object buffer;
    public int writePos;
    public int total;

    public void append(byte[] data, int offset, int end) {
        if (!this.pending) return;
        int n = end - offset;
        byte[] oldData = (byte[]) this.buffer;
        // Grow to twice the needed size when the data does not fit.
        if (oldData.length < this.writePos + n) {
            // For example, writePos 130 and n 10 on a 131-byte array grow it to 280 bytes.
            this.buffer = Arrays.copyOf(oldData, (this.writePos + n) * 2);
        }
        System.arraycopy(data, offset, (byte[]) this.buffer, this.writePos, n);
        this.writePos += n;
    }

    public boolean consume(int discardLength) {
        if (!this.pending) return false;
        // The caller must keep discardLength within writePos; nothing here checks it.
        this.writePos -= discardLength;
        this.pending = false;
        this.consumed = true;
        return true;
    }

    public void advance(int delta) {
        // A positive delta sets pending, but a zero or negative one never clears it.
        this.pending |= delta > 0;
        this.total += delta;
    }

    public void reset() {
        this.pending = false;
        this.consumed = false;
    }

    public void setState(int state) {
        // Must only be called while not collecting.
        Checks.checkState(!this.pending);
        this.pending = state == this.total;
        // Writing resumes after the three leading bytes set up in the constructor.
        if (this.pending) {
            this.writePos = 3;
            this.consumed = false;
        }
    }

    public SampleBuffer(int total) {
        this.total = total;
        this.buffer = new byte[131];
        ((byte[]) this.buffer)[2] = 1;
    }

    public SampleBuffer(Payload payload) {
        this.buffer = payload;
    }
}
