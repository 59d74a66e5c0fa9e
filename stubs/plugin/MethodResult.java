// Stand-in for the Flutter embedding's method-call result, which no registry reached here serves:
// the reply that the app sends back to the Dart side for one call.
package plugin;

public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
