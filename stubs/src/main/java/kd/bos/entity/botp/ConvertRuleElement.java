// Stand-in for the host platform (kd.bos): a conversion rule, read from metadata "convertRules".
package kd.bos.entity.botp;

import com.alibaba.fastjson.JSONObject;

public class ConvertRuleElement {
    private final boolean enabled;
    private final PlugInPolicy plugInPolicy = new PlugInPolicy();

    /** From a rule {"source","target","plugin","enabled" (default true),...}; its plug-in counts as enabled. */
    public ConvertRuleElement(JSONObject rule) {
        enabled = !Boolean.FALSE.equals(rule.getBoolean("enabled"));
        if (rule.getString("plugin") != null) {
            plugInPolicy.getPlugins().add(new CRPlugin(rule.getString("plugin"), true));
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public PlugInPolicy getPlugInPolicy() {
        return plugInPolicy;
    }
}
