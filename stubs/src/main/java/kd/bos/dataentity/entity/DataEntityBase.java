// Stand-in for the host platform (kd.bos): the base of data entities.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    /** The primary key ("id"). */
    public abstract Object getPkValue();
}
