/*
 * When a bank account is added, this creates an electronic-ticket direct-connection setting in
 * cdm_electicdirconset for the account's company, unless a setting already links that company and
 * account. All of the work runs in its own new transaction. Any exception is logged, the
 * transaction is marked for rollback, and the exception message goes back in the RpcResult with an
 * ERROR code; nothing is thrown to the caller. Each new setting is saved twice: first with
 * isnewgenerbill true, then as a clone with isnewgenerbill false.
 */
package kd.tmc.cdm.business.service.eleticdirconset.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.eleticdirconset.IEleTicDirConSetSync;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电票直连设置通用 - 银行账号新增后同步api
 */
public class EleTicDirConSetSyncAddImpl implements IEleTicDirConSetSync {
    private static final Log logger = LogFactory.getLog(EleTicDirConSetSyncAddImpl.class);

    @Override
    public RpcResult eleTicDirConSetSync(DynamicObject bankAccount) {
        RpcResult rpcResult = new RpcResult();
        // A requires-new transaction means that a rollback here covers only the saves in this
        // method.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                //判断是否存在, 避免重复创建
                if (!isExist(bankAccount)) {
                    DynamicObject eleDirConSet = BusinessDataServiceHelper.newDynamicObject("cdm_electicdirconset");
                    eleDirConSet.set("company", bankAccount.getDynamicObject("company"));
                    eleDirConSet.set("finorgtype", bankAccount.getString("finorgtype"));
                    DynamicObject bank = bankAccount.getDynamicObject("bank");
                    Long directConnChannel = null;
                    // The channel comes from the bank's bank_cate when the loaded bank object
                    // carries that property. Otherwise the bank is read again from the
                    // bd_finorginfo cache with only bank_cate loaded. In both branches an empty
                    // category leaves directconnchannel null.
                    if (bank.containsProperty("bank_cate")) {
                        DynamicObject bankCate = bank.getDynamicObject("bank_cate");
                        if (EmptyUtil.isNoEmpty(bankCate)) {
                            directConnChannel = bankCate.getLong("id");
                        }
                    } else {
                        DynamicObject finOrgInfo = BusinessDataServiceHelper.loadSingleFromCache(bank.getLong("id"), "bd_finorginfo", "bank_cate");
                        DynamicObject cate = finOrgInfo.getDynamicObject("bank_cate");
                        if (EmptyUtil.isNoEmpty(cate)) {
                            directConnChannel = cate.getLong("id");
                        }
                    }
                    eleDirConSet.set("directconnchannel", directConnChannel);
                    eleDirConSet.set("defaultaccount", bankAccount.getLong("id"));
                    eleDirConSet.set("isnewgenerbill", true);
                    eleDirConSet.set("status", "C");
                    SaveServiceHelper.save(new DynamicObject[]{eleDirConSet});

                    //同步数据到已生成单据菜单
                    DynamicObject eleDirConSetNew = (DynamicObject)OrmUtils.clone(eleDirConSet, eleDirConSet.getDataEntityType(),true,true);
                    eleDirConSetNew.set("isnewgenerbill", false);
                    SaveServiceHelper.save(new DynamicObject[]{eleDirConSetNew});
                    rpcResult.setStatusCode(RpcResultStatusCode.SUCCESS);
                    rpcResult.setMessage("success");
                } else {
                    rpcResult.setStatusCode(RpcResultStatusCode.SUCCESS);
                    rpcResult.setMessage("exist");
                }

            } catch (Exception e) {
                logger.error("EleTicDirConSetSyncAddImpl.eleTicDirConSetSync execute error:", e);
                // The rollback discards every save made in this transaction, and the caller
                // receives the exception message as the result message.
                tx.markRollback();
                rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
                rpcResult.setMessage(e.getMessage());
            }
        }
        return rpcResult;
    }

    /**
     * 判断已存在的不再创建
     */
    private boolean isExist(DynamicObject bankAccount){
        // A setting counts as existing only when both its company id and its default account id
        // match this account.
        QFilter isExistFilter = new QFilter("company.id", "=",bankAccount.getDynamicObject("company").getLong("id"));
        isExistFilter.and(new QFilter("defaultaccount.id", "=",bankAccount.getLong("id")));
        boolean exist = QueryServiceHelper.exists("cdm_electicdirconset", new QFilter[]{isExistFilter});
        return exist;
    }
}
