/*
 * Extension point for the claim notice of receivable drafts: a plug-in may replace the notice
 * object (user groups, orgs, roles, users to notify, whether to notify, business type). Without a
 * plug-in the product keeps its default object.
 */
package kd.sdk.tmc.cdm.extpoint.noticeclaim;

import java.util.Map;

/**
 * 认领通知对象扩展
 */
public interface INoticeClaimSchemeInterface {

    /**
     * @param data the default notice object
     * @return the notice object to use; empty keeps the default
     */
    default Map<String, Object> noticeObjectExt(Map<String, Object> data) {
        return data;
    }
}
