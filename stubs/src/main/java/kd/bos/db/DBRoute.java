// Stand-in for the host platform (kd.bos): a database route (one in-memory store serves every route).
package kd.bos.db;

public class DBRoute {
    public static final DBRoute basedata = new DBRoute();
}
