// Stand-in for the base library (kd.tmc.fbp): the new status of the debt entries that name one bill on surety contracts.
package kd.tmc.fbp.common.model.surety;

public class SuretyDebtEntryStatusInfo {
    private Long id;
    private String entityName;
    private String bizStatus;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public String getBizStatus() { return bizStatus; }
    public void setBizStatus(String bizStatus) { this.bizStatus = bizStatus; }
}
