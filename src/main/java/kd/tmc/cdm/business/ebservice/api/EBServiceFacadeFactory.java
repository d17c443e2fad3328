/*
 * Hands out the bank-enterprise facade for electronic draft work. The facade keeps no state
 * between calls, so every caller gets a fresh EBServiceFacadeImpl.
 */
package kd.tmc.cdm.business.ebservice.api;

public class EBServiceFacadeFactory {

    public static IEBServiceFacade getBankService() {
        return new EBServiceFacadeImpl();
    }
}
