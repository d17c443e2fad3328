// Stand-in for the base library (kd.tmc.fbp): outcome of one bank-enterprise call for one bill
package kd.tmc.fbp.service.ebservice.data;

public enum EBResultStatusCode {
    SUCCESS, ERROR, ROLLBACK
}
