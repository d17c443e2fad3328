/*
 * Validates cheque purchase bills, skipping the whole batch when the operation option carries the
 * op_from_isc variable. For each bill it takes the serial-number width from the run of replace
 * characters in the code rule. It then checks that the purchase count and the starting number fit
 * in that width. Only after those checks pass does it query for existing bills that already use
 * any of the numbers to be generated. The first failing check adds one error and moves on to the
 * next bill, so each bill gets at most one message.
 */
package kd.tmc.cdm.business.validate.cheque;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.helper.ChequeHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 支票购入单据校验
 *
 */
public class ChequePurchValidator extends AbstractTmcBizOppValidator {
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        if (getOption().getVariables().containsKey("op_from_isc")) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            //根据设置的规则，验证“票号起始流水号”的正确性，是否连续支票票号是正整数
            int amount = dataEntity.getInt("amount");
            String codeRule = dataEntity.getString("coderule");
            String replaceChar = dataEntity.getString("replacechar");
            long startNo = dataEntity.getLong("startno");
            // count is the width of the serial field: 0 means the rule is empty or lacks the
            // replace character, and -1 means the replace characters are not one contiguous run.
            int count = findCount(codeRule, replaceChar);
            if (count == 0 || count == -1) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("请按要求填写“票号起始流水号”。", "ChequePurchValidator_0", "tmc-cdm-business", new Object[0]));
                continue;
            }
            // 因为是正整数的表现形式，所以可以直接String.valuseOf获取长度
            if (String.valueOf(amount).length() > count) {
                addErrorMessage(extendedDataEntity,
                        (ResManager.loadKDString("“购入张数”位数必须小于或等于“票号起始流水号”中的位数。",
                                "ChequePurchValidator_2", "tmc-cdm-business", new Object[0])));
                continue;
            }
            // The largest serial that fits the width: count 4 gives 9999, so with startNo 9990
            // only 10 numbers remain and an amount of 20 is rejected.
            long maxPice = (long) (Math.pow(10, count) - 1);
            if (maxPice - startNo + 1 < amount) {
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("从“票号起始流水号“能创建的单据小于%s张。",
                                "ChequePurchValidator_3", "tmc-cdm-business", new Object[0]), String.valueOf(amount)));
                continue;
            }

            //验证待生成的票据编号是否已存在
            checkChequeNos(extendedDataEntity);
        }


    }

    /**
     * Cuts the span from the first to the last occurrence of des, splits it into single characters
     * and counts those equal to des. The +1 treats des as one character. Example: "NO####" with
     * "#" gives 4, while "N#1#" gives "#1#", where only 2 of 3 characters match, so it returns -1.
     */
    private static int findCount(String src, String des) {
        int count = 0;
        if (!src.isEmpty() && src.contains(des)) {
            String[] subStr = src.substring(src.indexOf(des), src.lastIndexOf(des) + 1).split("");
            List<String> allIn = Arrays.asList(subStr).stream().filter(item -> item.equals(des)).collect(Collectors.toList());
            if (allIn.size() == subStr.length) {
                count = allIn.size();
            } else {
                count = -1;
            }
        }
        return count;
    }

    /**
     * 验证支票信息存在
     */
    private void checkChequeNos(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String codeRule = dataEntity.getString("coderule");
        String startNo = dataEntity.getString("startno");
        String replaceChar = dataEntity.getString("replacechar");
        int amount = dataEntity.getInt("amount");
        //验证待生成的支票信息，是否已存在
        DynamicObject accountBank = dataEntity.getDynamicObject("accountbank");
        // accountbank must be filled, because its bank is read directly without a null check.
        DynamicObject bank = accountBank.getDynamicObject("bank");
        List<String> noList = ChequeHelper.createNosBy(amount, codeRule, startNo, replaceChar);

        //查询同开户行下已存在的同票号支票信息
        QFilter qFilter = new QFilter("bank", "=", bank.getPkValue());
        // Existing bills match when they share the bank of the account bank and their billno is
        // any of the generated numbers.
        qFilter.and(new QFilter("billno", "in", noList));
        DynamicObjectCollection cheques = QueryServiceHelper.query("cdm_cheque_purch", "id,billno", new QFilter[]{qFilter});
        if (EmptyUtil.isNoEmpty(cheques)) {
            StringBuilder sb = new StringBuilder();
            for (DynamicObject cheque : cheques) {
                sb.append(cheque.get("billno"));
                sb.append(',');
            }
            // Cuts off the trailing comma; the collection is non-empty at this point, so at least
            // one comma exists.
            String billNos = sb.substring(0, sb.lastIndexOf(","));
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("已存在开户行“%1$s”票据编号“%2$s”的支票信息。", "ChequePurchEditPlugin_20", "tmc-cdm-formplugin", new Object[0]), bank.get("name"), billNos));

        }
    }

}
