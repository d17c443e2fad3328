// Stand-in for the base library (kd.tmc.fbp): one match found by a comparison, the source ids and the target ids it pairs.
package kd.tmc.fbp.common.compare.result;

import java.util.Set;

public class CompareResult {
    private final Set<Object> srcIdSet;
    private final Set<Object> tarIdSet;

    public CompareResult(Set<Object> srcIdSet, Set<Object> tarIdSet) {
        this.srcIdSet = srcIdSet;
        this.tarIdSet = tarIdSet;
    }

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }
}
