/*
 * Before a bank-draft bill is saved, fills its header total and count from the entry rows when
 * they are blank. It also forces every entry row to carry the header's organisation, business
 * type, bank account, currency and data date, and zeroes the sub-bill range on rows that are not
 * split. It then deletes every other cdm_bankdrafts record with the same bank account, business
 * type and calendar data date, so the bill being saved replaces them. getSelector names the fields
 * loaded for process, which reads and changes them in the order shown.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银行汇票保存服务
 */
public class BankDraftsSaveService extends AbstractTmcBizOppService {

    /**
     * Used only to log the records that are about to be deleted as replaced.
     */
    private static final Log LOGGERTOOL = LogFactory.getLog(BankDraftsSaveService.class);

    @Override
    public List<String> getSelector() {
        // Header fields first, then the bankdraftentry collection and its e_ prefixed entry fields
        // that process reads or overwrites.
        List<String> selector = new ArrayList<>(16);        
        selector.add("bankaccount");
        selector.add("totalamount");
        selector.add("org");
        selector.add("billcurrency");
        selector.add("biztype");
        selector.add("count");
        selector.add("datadate");
        selector.add("importway");
        selector.add("isonlynewdraft");
        selector.add("bankdraftentry");
        selector.add("e_org");
        selector.add("e_bankaccount");
        selector.add("e_draftamount");
        selector.add("e_billcurrency");
        selector.add("e_datadate");
        selector.add("e_biztype");
        selector.add("e_subbillrange");
        selector.add("e_subbillstartflag");
        selector.add("e_subbillendflag");
        selector.add("e_issplit");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {

        for (DynamicObject data : dataEntities) {
            long dataId = data.getLong("id");
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("bankdraftentry");
            DynamicObject org = data.getDynamicObject("org");
            // The header org, bank account and currency are dereferenced without a check, so a
            // bill missing any of them fails here with a NullPointerException.
            long orgId = org.getLong("id");
            String bizTypeStr = data.getString("biztype");
            DynamicObject bankAcc = data.getDynamicObject("bankaccount");
            long bankAccId = bankAcc.getLong("id");
            DynamicObject currency = data.getDynamicObject("billcurrency");
            long currencyId = currency.getLong("id");
            Date dataDate = data.getDate("datadate");
            // Formatting to yyyy-MM-dd and parsing back drops the time of day, e.g. a data date at
            // 14:30 becomes midnight of the same day; newDate is used only in the lookup of
            // records to replace, while the entries get the untruncated dataDate.
            String dateStr = DateUtils.formatString(dataDate, "yyyy-MM-dd");
            Date newDate = DateUtils.stringToDate(dateStr, "yyyy-MM-dd");
            Calendar nextDay = Calendar.getInstance();
            nextDay.setTime(newDate);
            nextDay.add(Calendar.DAY_OF_MONTH, 1);
            Date nextDate = nextDay.getTime();
            BigDecimal totalAmount = data.getBigDecimal("totalamount");
            // A blank or zero total is replaced by the sum of the entries' e_draftamount, e.g.
            // entries of 100 and 250.50 give 350.50; with no entries the sum is zero. A non-zero
            // total entered by hand is kept even if it disagrees with the entries.
            if (EmptyUtil.isEmpty(totalAmount) || BigDecimal.ZERO.compareTo(totalAmount) == 0) {
                // 根据汇票分录汇总
                BigDecimal amountSum = entrys.stream().map(d -> d.getBigDecimal("e_draftamount")).reduce(BigDecimal.ZERO,
                    BigDecimal::add);
                data.set("totalamount", amountSum);
            }
            // The count is filled from the number of entry rows only when it is empty and rows
            // exist, e.g. three rows give 3; a count already entered is left alone.
            int count = data.getInt("count");
            if (EmptyUtil.isEmpty(count) && EmptyUtil.isNoEmpty(entrys)) {
                // 根据汇票分录条数
                data.set("count", entrys.size());
            }
            for (DynamicObject entry : entrys) {
                DynamicObject e_org = entry.getDynamicObject("e_org");
                String e_bizTypeStr = entry.getString("e_biztype");
                DynamicObject e_bankAcc = entry.getDynamicObject("e_bankaccount");
                DynamicObject e_currency = entry.getDynamicObject("e_billcurrency");
                // The header always wins: an entry value that is missing or points to a different
                // id is overwritten with the header object, and matching values are left
                // untouched.
                if (EmptyUtil.isEmpty(e_org) || e_org.getLong("id") != orgId) {
                    // 财务组织
                    entry.set("e_org", org);
                }
                // bizTypeStr is the receiver of equals, so the header business type must not be
                // null.
                if (EmptyUtil.isEmpty(e_bizTypeStr) || !bizTypeStr.equals(e_bizTypeStr)) {
                    // 业务类型
                    entry.set("e_biztype", bizTypeStr);
                }
                if (EmptyUtil.isEmpty(e_bankAcc) || e_bankAcc.getLong("id") != bankAccId) {
                    // 银行支付账户
                    entry.set("e_bankaccount", bankAcc);
                }
                if (EmptyUtil.isEmpty(e_currency) || e_currency.getLong("id") != currencyId) {
                    // 币种
                    entry.set("e_billcurrency", currency);
                }
                // 数据日期
                entry.set("e_datadate", dataDate);

                // 子票区间处理
                boolean isSplit = entry.getBoolean("e_issplit");
                // Unsplit entries always get start and end flags of 0 and range "0", whatever was
                // entered.
                if (!isSplit) {
                    entry.set("e_subbillstartflag", 0L);
                    entry.set("e_subbillendflag", 0L);
                    entry.set("e_subbillrange", "0");
                }
            }

            // 查询需要覆盖的数据
            DynamicObjectCollection needCoverData = QueryServiceHelper.query("cdm_bankdrafts", "id",
                new QFilter[] {new QFilter("bankaccount", "=", bankAcc.getLong("id")),
                    new QFilter("datadate", ">=", newDate), new QFilter("datadate", "<", nextDate),
                    new QFilter("biztype", "=", bizTypeStr),
                    new QFilter("id", "!=", dataId)});

            // The filter excludes this bill's own id, so saving an existing bill again never
            // deletes itself; any other record matching on bank account, day and business type is
            // removed.
            if (EmptyUtil.isNoEmpty(needCoverData)) {
                LOGGERTOOL.info("will cover data is:" + needCoverData);
                // 做delete
                Set<Long> coverId = needCoverData.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                // Deletes all replaced records in one call by id.
                DeleteServiceHelper.delete("cdm_bankdrafts", new QFilter[] {new QFilter("id", "in", coverId)});

            }

        }

    }

}
