// Stand-in for the host platform (kd.bos): the state of a data entity.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;

    /** True when the object was loaded from (or has been saved to) the store. */
    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
