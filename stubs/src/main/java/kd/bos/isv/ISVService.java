// Stand-in for the host platform (kd.bos): the current ISV, seed "isv" (default "isv").
package kd.bos.isv;

import kd.bos.host.Seed;

public class ISVService {
    public static ISVInfo getISVInfo() {
        String id = Seed.get().getString("isv");
        return new ISVInfo(id == null ? "isv" : id);
    }
}
