// Stand-in for the host platform (kd.bos): a plug-in entry of a conversion rule.
package kd.bos.entity.botp;

public class CRPlugin {
    private final String className;
    private final boolean enabled;

    public CRPlugin(String className, boolean enabled) {
        this.className = className;
        this.enabled = enabled;
    }

    public String getClassName() {
        return className;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
