// Stand-in for the base library (kd.tmc.fbp): one bank-enterprise service call as the executors run it
package kd.tmc.fbp.service.ebservice.service;

import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * Executor order: getBankLogInfo, validate (false: stop, return getEBResult), beforeRequest and
 * getRequestBuilder().buildRequest() (a failure goes to rollback), send, handleResultBody with
 * the answer's body JSON (a failure or an error answer goes to handleEBException), getEBResult.
 */
public interface IEBService<A> {

    IEBRequestBuilder getRequestBuilder();

    void handleResultBody(String resultBody);

    void rollback(String errMsg, Exception e);

    void handleEBException(String resultBody, String errMsg, Exception e);

    BankLogInfo getBankLogInfo();

    A getEBResult();

    default boolean validate() {
        return true;
    }

    default void beforeRequest() {
    }
}
