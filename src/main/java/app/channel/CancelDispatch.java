package app.channel;

import plugin.MethodResult;

/**
 * Kind 0 reports a cancelled decode; every other kind reports success with no value.
 */
public final class CancelDispatch implements Runnable {
    public final int kind;
    public final MethodResult callback;

    public CancelDispatch(final MethodResult callback, final int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Only kind 0 reports an error, and it is the kind DecodeTask sends on
                // cancellation.
                callback.error("DECODE_CANCELLED", "Decode cancelled", null);
                break;
            // Every other kind reports success with a null value.
            default:
                callback.success(null);
                break;
        }
    }

}
