/*
 * A trade bill handed to the draft operation service: its entity name (dyTypename), id, number and
 * trade type, and one DraftOperateSubInfo per draft entry.
 */
package kd.tmc.cdm.business.lock;

import java.util.ArrayList;
import java.util.List;

public class DraftOperateInfo {

    /**
     * runLock passes this to the lock request as its source bill type.
     */
    private String dyTypename;
    /**
     * Starts at 0 rather than null, and runLock passes it as the lock request's source bill id, so
     * an unset id reaches the lock service as 0.
     */
    private Long tradeBillId = 0L;
    private String number;
    private String tradetype;
    /**
     * Starts empty, and the getter hands out this same list, so callers can add entries to it
     * directly; confirm, cancel and split go through it in order and answer one result per entry.
     */
    private List<DraftOperateSubInfo> draftOperateSubInfoList = new ArrayList<>(8);

    public String getDyTypename() {
        return dyTypename;
    }

    public void setDyTypename(String dyTypename) {
        this.dyTypename = dyTypename;
    }

    public Long getTradeBillId() {
        return tradeBillId;
    }

    public void setTradeBillId(Long tradeBillId) {
        this.tradeBillId = tradeBillId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTradetype() {
        return tradetype;
    }

    public void setTradetype(String tradetype) {
        this.tradetype = tradetype;
    }

    public List<DraftOperateSubInfo> getDraftOperateSubInfoList() {
        return draftOperateSubInfoList;
    }

    public void setDraftOperateSubInfoList(List<DraftOperateSubInfo> draftOperateSubInfoList) {
        this.draftOperateSubInfoList = draftOperateSubInfoList;
    }
}
