// Stand-in for the base library (kd.tmc.fbp): the EB status correction request with its typed body
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.update;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

public class EleDraftBillUpdateStatusRequest extends EBRequest {

    @Override
    public EleDraftBillUpdateStatusRequestBody getBody() {
        return (EleDraftBillUpdateStatusRequestBody) super.getBody();
    }

    public void setBody(EleDraftBillUpdateStatusRequestBody body) {
        super.setBody(body);
    }
}
