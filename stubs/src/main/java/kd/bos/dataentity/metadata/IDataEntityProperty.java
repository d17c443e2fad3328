// Stand-in for the host platform (kd.bos): a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The stored column name ("f" + name); blank for properties that are not stored. */
    CharSequence getAlias();
}
