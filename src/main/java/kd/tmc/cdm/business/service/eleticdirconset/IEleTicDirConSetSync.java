/*
 * Keeps the electronic-ticket direct-connection settings (cdm_electicdirconset) in step with bank
 * accounts: called with a bank account record, answers success or the error in an RpcResult.
 */
package kd.tmc.cdm.business.service.eleticdirconset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.constant.RpcResult;

/**
 * 电票直连设置同步
 */
public interface IEleTicDirConSetSync {

    RpcResult eleTicDirConSetSync(DynamicObject bankAccount);
}
