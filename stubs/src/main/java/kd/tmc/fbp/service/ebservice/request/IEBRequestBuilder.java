// Stand-in for the base library (kd.tmc.fbp): builds the request a bank-enterprise service sends
package kd.tmc.fbp.service.ebservice.request;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

public interface IEBRequestBuilder {
    EBRequest buildRequest();
}
