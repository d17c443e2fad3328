/*
 * Resolves the bank category (bd_bankcgsetting, the bank-enterprise channel) of a bank account.
 * The account is given either as a bd_accountbanks record or as its account number; the category
 * is the bank_cate of the account's bank (bd_finorginfo). 0 means no account or no category.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BankCateHelper {

    public static Long getBankCateId(Object account) {
        if (EmptyUtil.isEmpty(account)) {
            return 0L;
        }
        QFilter filter;
        if (account instanceof DynamicObject) {
            filter = new QFilter("id", "=", ((DynamicObject) account).getPkValue());
        } else {
            String acctNo = String.valueOf(account);
            filter = new QFilter("bankaccountnumber", "=", acctNo).or(new QFilter("number", "=", acctNo));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_accountbanks", "id,bank.bank_cate", new QFilter[]{filter});
        for (DynamicObject row : rows) {
            long cateId = row.getLong("bank.bank_cate");
            if (cateId != 0L) {
                return cateId;
            }
        }
        return 0L;
    }
}
