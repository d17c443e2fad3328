// Stand-in for the base library (kd.tmc.fbp): the plain formula context.
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

public class SingleTaskContext implements ISingleTaskContext {
    /** Not kept: FormulaGetHandle reads the fields from the record itself. */
    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
    }
}
