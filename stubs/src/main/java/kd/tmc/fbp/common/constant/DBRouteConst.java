// Stand-in for the base library (kd.tmc.fbp): the database route of the treasury tables.
package kd.tmc.fbp.common.constant;

public class DBRouteConst {
    public static final String TMC = "tmc";
}
