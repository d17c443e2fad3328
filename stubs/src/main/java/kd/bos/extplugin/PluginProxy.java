// Stand-in for the host platform (kd.bos): calls the extension plug-ins of a point; none are registered here.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    public static <T> PluginProxy<T> create(Class<T> type, String point) {
        return new PluginProxy<>();
    }

    /** One result per registered plug-in; no plug-ins are registered, so the list is empty. */
    public <R> List<R> callReplace(Function<T, R> call) {
        return new ArrayList<>();
    }
}
