// Stand-in for the host platform (kd.bos): the developer (ISV) this installation belongs to.
package kd.bos.isv;

public class ISVInfo {
    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
