// Stand-in for the base library (kd.tmc.fbp): runs a bank-enterprise service
package kd.tmc.fbp.service.ebservice.service;

public interface IEBServiceExecutor {
    <R> R execute(IEBService<R> service);
}
