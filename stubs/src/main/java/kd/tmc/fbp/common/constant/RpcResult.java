// Stand-in for the base library (kd.tmc.fbp): the status code and message a service returns to its remote caller.
package kd.tmc.fbp.common.constant;

public class RpcResult {
    private String statusCode;
    private String message;

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
