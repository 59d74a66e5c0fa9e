package app.channel;

import plugin.MethodResult;

/**
 * Delivers an exception to the callback's error path with a code chosen by kind:
 * 0 extract, 1 decode, anything else download.
 */
public final class ErrorDispatch implements Runnable {
    public final int kind;
    public final MethodResult callback;
    public final Exception exception;

    public ErrorDispatch(final MethodResult callback, final Exception exception, final int kind) {
        this.kind = kind;
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // A null exception message is passed on as a null error message.
                callback.error("EXTRACT_ERROR", exception.getMessage(), null);
                break;
            case 1:
                callback.error("DECODE_ERROR", exception.getMessage(), null);
                break;
            default:
                // String concatenation turns a null message into the text "null".
                callback.error("DOWNLOAD_FAILED", "Error during file download: " + exception.getMessage(), null);
                break;
        }
    }
}
