/*
 * Ticket status of an old-interface electronic draft (ticketstatus). The value is what records
 * keep; the eb value is the code the bank reports for it.
 */
package kd.tmc.cdm.common.enums;

public enum EleDraftBillStatusEnum {
    REGISTED("registed", "100001", "出票已登记"),
    ACCEPTANCE("acceptance", "100002", "提示承兑待签收"),
    ACCEPTANCESIGNED("acceptancesigned", "100003", "承兑已签收"),
    INVOICE("invoice", "100004", "提示收票待签收"),
    INVOICESIGNED("invoicesigned", "100005", "收票已签收"),
    ENSURE("ensure", "100006", "保证待签收"),
    RECITE("recite", "100007", "背书待签收"),
    RECITESIGNED("recitesigned", "100008", "背书已签收"),
    NOTEDISCOUNTSIGNED("notediscountsigned", "100009", "贴现已签收"),
    PLEDGE("pledge", "100010", "质押待签收"),
    PLEDGESIGNED("pledgesigned", "100011", "质押已签收"),
    RELEASEPLEDGE("releasepledge", "100012", "质押解除待签收"),
    RELEASEOFPLEDGESIGNED("releaseofpledgesigned", "100013", "质押解除已签收"),
    PAYMENT("payment", "100014", "提示付款待签收"),
    PAYMENTSIGNED("paymentsigned", "100015", "提示付款已签收"),
    PROMISESEARCHFORSIGNED("promisesearchforsigned", "100016", "追索清偿已签收"),
    CLOSEDACCOUNT("closedaccount", "100017", "已结清"),
    DESTROY("destroy", "100018", "已作废");

    private final String value;
    private final String ebValue;
    private final String name;

    EleDraftBillStatusEnum(String value, String ebValue, String name) {
        this.value = value;
        this.ebValue = ebValue;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The bank's state text for this status. */
    public String getEbValueState() {
        return name;
    }

    /** The status the bank code stands for, or null for a code not listed here. */
    public static EleDraftBillStatusEnum getByEbValue(Object ebValue) {
        for (EleDraftBillStatusEnum e : values()) {
            if (e.ebValue.equals(ebValue == null ? null : String.valueOf(ebValue))) {
                return e;
            }
        }
        return null;
    }
}
