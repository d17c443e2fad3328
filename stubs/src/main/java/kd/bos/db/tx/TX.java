// Stand-in for the host platform (kd.bos): transaction scopes (see TXHandle).
package kd.bos.db.tx;

public class TX {
    /** Joins the current transaction, or opens one. */
    public static TXHandle required() {
        return new TXHandle("required");
    }

    /** Opens a transaction of its own. */
    public static TXHandle requiresNew() {
        return new TXHandle("requiresNew");
    }

    /** Runs outside any transaction. */
    public static TXHandle notSupported() {
        return new TXHandle("notSupported");
    }
}
