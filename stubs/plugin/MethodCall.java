// Stand-in for the Flutter embedding's method call, which no registry reached here serves:
// the name of the method that the Dart side calls and the map of its arguments.
package plugin;

import java.util.Map;

public final class MethodCall {
    public final String method;
    /**
     * Only maps here, unlike Flutter, whose arguments can be any Object.
     */
    public final Map<String, ?> arguments;

    public MethodCall(String method, Map<String, ?> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument of that key, or null when the call has no such argument. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}
