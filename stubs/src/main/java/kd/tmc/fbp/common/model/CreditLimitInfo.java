// Stand-in for the base library (kd.tmc.fbp): the outcome of a credit-limit call.
package kd.tmc.fbp.common.model;

public class CreditLimitInfo {
    private final boolean success;
    private final String message;

    public CreditLimitInfo(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
