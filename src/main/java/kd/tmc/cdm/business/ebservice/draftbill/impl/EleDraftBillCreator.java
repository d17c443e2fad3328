/*
 * Receive-side twin of EleDraftPayBillCreator: turns draft records queried from the bank into
 * unsaved receive-side electronic draft bill objects, cdm_electronic_sign_deal for a batch and
 * cdm_electronicbill for a single record. The creator sets what only a new bill has (id, receive
 * type, unique code, original sub-range and amount, data source, status and account company) and
 * then lets the receive-side updater fill everything a query answer carries, endorsements,
 * previous holder and claim rule included. Nothing is saved here.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.IEleDraftBillCreator;
import kd.tmc.cdm.common.enums.DataSourceMethodEnum;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;

/**
 * Singleton creator for DraftBillInfo records. Both createDraftBill overloads go through
 * genDynamicObject; they differ only in the target entity and the query kind passed on.
 */
public class EleDraftBillCreator implements IEleDraftBillCreator<DraftBillInfo> {

    private static final Log logger = LogFactory.getLog(EleDraftBillCreator.class);

    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    private static EleDraftBillCreator instance = null;

    private EleDraftBillCreator() {
    }

    public static EleDraftBillCreator getInstance() {
        // The null check and the creation run under the class lock, so two threads arriving at
        // once cannot build two instances.
        synchronized (EleDraftBillCreator.class) {
            if (instance == null) {
                instance = new EleDraftBillCreator();
            }
        }
        return instance;
    }

    @Override
    public List<DynamicObject> createDraftBill(List<DraftBillInfo> queryDataList, String connectNo, String status, String bizSubType) {
        // A null or empty list yields an immutable empty list, so callers must not add to the
        // result.
        if (CollectionUtils.isEmpty(queryDataList)) {
            return Collections.emptyList();
        }
        // The entity metadata is looked up once per batch and reused for every record.
        MainEntityType draftBillEntityType = EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal");
        List<DynamicObject> draftBillList = new ArrayList<>(queryDataList.size());
        for (DraftBillInfo info : queryDataList) {
            // Output order follows input order, and each record gets its own new primary key.
            draftBillList.add(genDynamicObject(draftBillEntityType, info, connectNo, status, bizSubType));
        }
        return draftBillList;
    }

    @Override
    public DynamicObject createDraftBill(DraftBillInfo queryData, String conectNo, String status) {
        // A missing record yields null rather than an exception.
        if (queryData == null) {
            return null;
        }
        // A single record has no query kind, so an empty sub type is passed in its place.
        return genDynamicObject(EntityMetadataCache.getDataEntityType("cdm_electronicbill"), queryData, conectNo, status, "");
    }

    /**
     * 根据票据信息生成新的收票单据
     */
    private DynamicObject genDynamicObject(MainEntityType draftBillEntityType, DraftBillInfo info, String connectNo, String status, String bizSubType) {
        logger.info("EleDraftBillCreator connectNo = {},status = {},bizSubType = {}", connectNo, status, bizSubType);
        // The key is drawn from the entity's alias before the object exists, so the bill already
        // has its id while still unsaved.
        long pkId = DB.genLongId(draftBillEntityType.getAlias());
        DynamicObject draftBill = new DynamicObject(draftBillEntityType, pkId);
        // 待签收、在手的查询类别
        if (EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(bizSubType)) {
            // equalsIgnoreCase on the enum value is false for a null sub type, so an unknown or
            // null kind leaves querydrafttype unset.
            draftBill.set("querydrafttype", EleDraftExistCatEnum.REPLY.getValue());
        } else if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(bizSubType)) {
            draftBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
        }
        Date now = new Date();
        draftBill.set("billno", info.getNoteNo());
        // Only a comma after the first character counts as a range. For example, note N1 with
        // "1,100" gets "N1-" plus the converted range, while a range without a comma, or no range,
        // gives just "N1".
        String subRange = info.getSubRange();
        // 唯一码：票号，叠片时拼接子票区间
        draftBill.set("uniquecode", StringUtils.isNotEmpty(subRange) && subRange.indexOf(",") > 0
                ? info.getNoteNo() + "-" + EleDraftHelper.tranSubRangeStyle(subRange) : info.getNoteNo());
        // The starting sub-range and amount are captured from the query answer when the bill is
        // created.
        draftBill.set("initsubrange", EleDraftHelper.tranSubRangeStyle(subRange));
        draftBill.set("initamount", info.getAmount());
        // The connect number is stored both as the connect account and as the applicant account
        // text.
        draftBill.set("conectno", connectNo);
        draftBill.set("applicantacctext", connectNo);
        draftBill.set("rptype", ReceivePayTypeEnum.RECEIVEBILL.getValue());
        draftBill.set("backflag", "0");
        draftBill.set("billstatus", "C");
        draftBill.set("opstatus", DraftBillOpStatusEnum.INIT.getValue());
        draftBill.set("datasource", DataSourceMethodEnum.BANK.getValue());
        draftBill.set("createtime", now);
        // Needs a live request context to know the creating user.
        draftBill.set("creator", RequestContext.get().getCurrUserId());
        draftBill.set("bizdate", now);
        // 电票账户所属公司（新增时写入公司）
        DynamicObject accountBank = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id,bank,company,name,acctname",
                new QFilter[]{new QFilter("number", "=", connectNo)});
        EleDraftCreatorAndUpdaterHelper.setEleDraftPayBillAccountBankInfo(draftBill, accountBank, true);
        // 其余要素与更新时一致
        EleDraftBillUpdater.getInstance().queryUpdate(draftBill, info, connectNo, bizSubType);
        // Same fallback as the interface default: an empty sub-range after updating is stored as
        // "0".
        if (StringUtils.isEmpty(draftBill.getString("subrange"))) {
            draftBill.set("subrange", "0");
        }
        return draftBill;
    }
}
