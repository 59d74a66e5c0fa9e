// Stand-in for the Flutter embedding's activity, which no registry reached here serves. The Flutter
// engine and its Dart UI are not rebuilt: this activity only keeps a method-call handler per channel
// name, and invokeMethod stands in for the Dart side sending a call on a channel.
package base;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import plugin.MethodCall;
import plugin.MethodCallHandler;
import plugin.MethodResult;

public class BaseActivity extends Activity {
    private final Map<String, MethodCallHandler> channels = new HashMap<>();

    /** Sets the handler that answers the calls on that channel. */
    public final void setMethodCallHandler(String channel, MethodCallHandler handler) {
        channels.put(channel, handler);
    }

    /** Hands a call sent on that channel to its handler; a channel with none answers notImplemented. */
    public final void invokeMethod(String channel, MethodCall call, MethodResult result) {
        MethodCallHandler handler = channels.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
