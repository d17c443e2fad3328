// Stand-in for the base library (kd.tmc.fbp): the context a rule formula is evaluated in.
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

public interface ISingleTaskContext {
    void setSrcEntityType(MainEntityType srcEntityType);
}
