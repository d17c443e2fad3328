// Stand-in for the host platform (kd.bos): a multilingual text value (one language kept).
package kd.bos.dataentity.entity;

public class OrmLocaleValue {
    private String value;

    public OrmLocaleValue(String value) {
        this.value = value;
    }

    public Object getLocaleValue() {
        return value;
    }

    public Object getLocaleValue_zh_CN() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
