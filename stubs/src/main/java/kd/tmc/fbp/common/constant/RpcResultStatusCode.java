// Stand-in for the base library (kd.tmc.fbp): status codes of an RpcResult.
package kd.tmc.fbp.common.constant;

public class RpcResultStatusCode {
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
}
