// Stand-in for the Flutter embedding's method-call handler, which no registry reached here serves:
// what answers the calls that the Dart side sends on one channel.
package plugin;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
