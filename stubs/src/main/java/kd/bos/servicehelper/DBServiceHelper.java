// Stand-in for the host platform (kd.bos): id generation.
package kd.bos.servicehelper;

import kd.bos.host.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.nextId();
    }
}
