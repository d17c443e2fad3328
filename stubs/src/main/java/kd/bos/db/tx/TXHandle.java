// Stand-in for the host platform (kd.bos): a transaction scope over the in-memory store.
package kd.bos.db.tx;

import kd.bos.host.Store;

/**
 * markRollback puts back every row the transaction wrote since the scope began, and again on close
 * (so later writes in the scope are undone too); a scope that joined an outer transaction (required)
 * marks the outer one for rollback as well. Writes in a requiresNew scope stay when an outer one rolls
 * back; writes in a notSupported scope belong to no transaction.
 */
public class TXHandle implements AutoCloseable {
    private final Object scope;
    private boolean closed;

    TXHandle(String kind) {
        this.scope = Store.txBegin(kind);
    }

    public void markRollback() {
        Store.txMarkRollback(scope);
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            Store.txEnd(scope);
        }
    }
}
