/*
 * Hands out the draft lock services. getService gives the ordinary one. getCompatService gives the
 * one for drafts still held by the older lock fields (locksourcebillid on the draft): for such a
 * draft a reservation only writes the log, because the old lock already took the amount.
 */
package kd.tmc.cdm.business.lock;

public class DraftLockServiceFactory {

    private static final IDraftLockService SERVICE = new DraftLockService(false);

    private static final IDraftLockService COMPAT_SERVICE = new DraftLockService(true);

    public static IDraftLockService getService() {
        return SERVICE;
    }

    public static IDraftLockService getCompatService() {
        return COMPAT_SERVICE;
    }
}
