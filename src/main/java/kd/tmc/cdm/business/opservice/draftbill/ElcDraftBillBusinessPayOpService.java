/*
 * Runs the payment-side electronic draft operation after the platform's own processing. It settles
 * the operation type, may widen the batch of bills, and hands the bills to the inherited
 * opService, with isPay reporting true. For remit register and remit receive, it queries other
 * bills with the same trade contract number whose note, circulation and bank-link statuses match
 * the first selected bill. It merges those with the selection, reloads them all as
 * cdm_electronic_pay_deal entities and processes them together. Every other operation type uses
 * the selection as given.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 电子票据付款业务操作服务
 */
public class ElcDraftBillBusinessPayOpService extends AbstractElcDraftBillBusinessOpService {
    private static final Log logger = LogFactory.getLog(ElcDraftBillBusinessPayOpService.class);
    /**
     * Set by the one-argument constructor. When it is empty, afterProcess fills it from the
     * operation variable "opType" and keeps that value for later calls on this instance.
     */
    private String opType;

    public ElcDraftBillBusinessPayOpService(String opType) {
        this.opType = opType;
    }

    public ElcDraftBillBusinessPayOpService() {
    }

    @Override
    public List<String> getSelector() {
        return super.getSelector();
    }

    @Override
    protected boolean isPay() {
        return true;
    }

    /**
     * Does nothing; all the work happens in afterProcess.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {


    }


    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // A type supplied to the constructor takes precedence over the operation variable.
        if (StringUtils.isEmpty(opType)) {
            opType = (String) getOperationVariable().get("opType");
        }
        // 付款登记、汇款申请操作：同一合同号且状态相同的其他电子票据一并加载处理
        if (ElcDraftBillOpEnum.REMITREGISTER.getValue().equals(opType)
                || ElcDraftBillOpEnum.REMITRECEIVE.getValue().equals(opType)) {
            // The selected primary keys are used twice: to keep already-selected bills out of the
            // query, and to be merged back into the reload set.
            Set<Object> pkIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            logger.info("ElcDraftBillBusinessPayOpService afterProcess selected pkIds count: {}", pkIds.size());
            Set<Object> needLoadIds = new HashSet<>(16);
            // Blank contract numbers are dropped, so a bill without one never pulls in other
            // bills. If every number is blank, no query runs and dataEntities[0] is never read, so
            // an empty array passes through without failing.
            Set<String> tradeContractNos = Arrays.stream(dataEntities).filter(e -> EmptyUtil.isNoEmpty(e.getString("tradecontractno"))).map(e -> e.getString("tradecontractno")).collect(Collectors.toSet());
            if (!tradeContractNos.isEmpty()) {
                QFilter tradeContractNoFilter = new QFilter("id", "not in", pkIds);
                tradeContractNoFilter.and("tradecontractno", "in", tradeContractNos);
                // All three status conditions come from the first selected bill only. A matched
                // bill must share that bill's statuses, whatever the other selected bills hold.
                tradeContractNoFilter.and("notestatus", "=", dataEntities[0].getString("notestatus"));
                tradeContractNoFilter.and("cirstatus", "=", dataEntities[0].getString("cirstatus"));
                tradeContractNoFilter.and("ebstatus", "=", dataEntities[0].getString("ebstatus"));
                DynamicObjectCollection query = QueryServiceHelper.query("cdm_electronicbill", "id", new QFilter[]{tradeContractNoFilter});
                if (EmptyUtil.isNoEmpty(query)) {
                    needLoadIds.addAll(query.stream().map(s -> s.getLong("id")).collect(Collectors.toSet()));
                }
            }
            // needLoadIds stays empty when nothing extra matched, and then the passed-in entities
            // are used without a reload. Example: selection {1,2} on contract C, plus bill 7 on C
            // with equal statuses, gives a reload of {7,1,2}.
            if (!needLoadIds.isEmpty()) {
                needLoadIds.addAll(pkIds);
                // The merged ids are reloaded as cdm_electronic_pay_deal entities, so the selected
                // bills are also processed as fresh loads rather than as the passed-in objects.
                DynamicObject[] eleSameContractNoPayBills = TmcDataServiceHelper.load(needLoadIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronic_pay_deal"));
                logger.info("ElcDraftBillBusinessPayOpService afterProcess query eleSameContractNoPayIds count: {}", eleSameContractNoPayBills.length);
                super.opService(opType, Arrays.asList(eleSameContractNoPayBills));
            } else {
                super.opService(opType, Arrays.asList(dataEntities));
            }
        } else {
            super.opService(opType, Arrays.asList(dataEntities));
        }
    }
}
