// Stand-in for the host platform (kd.bos): a stored rule condition, JSON {"filterCondition":{"filterRow":[...]},"expression":"..."}.
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

public class CRCondition {
    private FilterCondition filterCondition = new FilterCondition();
    private String expression;

    public FilterCondition getFilterCondition() { return filterCondition; }
    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
    }
    public String getExpression() { return expression; }
    public void setExpression(String expression) { this.expression = expression; }

    /**
     * The filter rows and the expression as one formula (see kd.bos.host.Formula), e.g.
     * "(amount >= 100 and company.number = 'C1') and (draftbilltype.settlementtype = 'bank')";
     * "" when both are empty. Field names are paths on the given entity.
     */
    public String buildFullFormula(MainEntityType entityType) {
        StringBuilder rows = new StringBuilder();
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            if (row.getFieldName() == null || row.getFieldName().trim().isEmpty()) {
                continue;
            }
            if (rows.length() > 0) {
                rows.append("or".equalsIgnoreCase(row.getLogic()) ? " or " : " and ");
            }
            rows.append(row.toFormula());
        }
        String expr = expression == null ? "" : expression.trim();
        if (rows.length() == 0) {
            return expr;
        }
        return expr.isEmpty() ? rows.toString() : "(" + rows + ") and (" + expr + ")";
    }
}
