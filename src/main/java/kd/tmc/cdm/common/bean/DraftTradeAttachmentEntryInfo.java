/*
 * Electronic attachment data of a trade bill entry, parsed from the JSON kept in
 * elecattachmentinfo_tag: the list of its attachments and invoices.
 */
package kd.tmc.cdm.common.bean;

import java.util.ArrayList;
import java.util.List;

public class DraftTradeAttachmentEntryInfo {
    private List<DraftTradeAttachmentInfo> info = new ArrayList<>();

    public List<DraftTradeAttachmentInfo> getInfo() {
        return info;
    }

    public void setInfo(List<DraftTradeAttachmentInfo> info) {
        this.info = info;
    }
}
