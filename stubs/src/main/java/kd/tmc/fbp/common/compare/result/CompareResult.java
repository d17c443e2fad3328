// Stand-in for the base library (kd.tmc.fbp): one match found by a comparison, the source ids and the target ids it pairs.
package kd.tmc.fbp.common.compare.result;

import java.util.HashSet;
import java.util.Set;

public class CompareResult {
    private Set<Object> srcIdSet = new HashSet<>();
    private Set<Object> tarIdSet = new HashSet<>();

    public CompareResult() {
    }

    public CompareResult(Set<Object> srcIdSet, Set<Object> tarIdSet) {
        this.srcIdSet = srcIdSet;
        this.tarIdSet = tarIdSet;
    }

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public void setSrcIdSet(Set<Object> srcIdSet) {
        this.srcIdSet = srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }

    public void setTarIdSet(Set<Object> tarIdSet) {
        this.tarIdSet = tarIdSet;
    }
}
