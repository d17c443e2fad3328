// Stand-in for the base library (kd.tmc.fbp): evaluates a rule formula (CRCondition.buildFullFormula) against one record.
package kd.tmc.fbp.common.builder;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Formula;

public class FormulaGetHandle<T> {
    private final Formula formula;
    private final T defaultValue;

    public FormulaGetHandle(ISingleTaskContext context, String formula, T defaultValue) {
        this.formula = new Formula(formula);
        this.defaultValue = defaultValue;
    }

    /**
     * The formula's value on the record: a field found in fldProperties is read through its property,
     * any other field path from the record itself; a null result gives the default value.
     */
    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject row, Object unused) {
        Object v = formula.eval(path -> {
            DynamicProperty p = fldProperties == null ? null : fldProperties.get(path);
            Object value = p == null ? null : p.getValue(row);
            return value != null ? value : row.get(path);
        });
        return v == null ? defaultValue : (T) v;
    }
}
