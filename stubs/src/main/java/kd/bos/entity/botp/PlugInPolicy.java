// Stand-in for the host platform (kd.bos): the plug-ins of a conversion rule.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class PlugInPolicy {
    private final List<CRPlugin> plugins = new ArrayList<>();

    public List<CRPlugin> getPlugins() {
        return plugins;
    }
}
