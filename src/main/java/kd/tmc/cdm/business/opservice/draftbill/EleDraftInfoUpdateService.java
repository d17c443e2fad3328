/*
 * Runs draftinfoupdate on electronic draft records after the platform's processing: the selected
 * ids go to the bank service facade, which queries each record's note by number and writes the
 * bank's current details (amount, statuses, endorsement sides, back-info continuity and its check
 * date) back onto the stored record. Answers that are not SUCCESS become errors of the operation.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * @description 电票-票据信息更新
 */
public class EleDraftInfoUpdateService extends AbstractTmcBizOppService {

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        List<Long> ids = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toList());
        List<NoteResult> results = EBServiceFacadeFactory.getBankService().queryDraftBillByIds(ids);
        EleDraftHelper.setEleDraftSyncOperationResult(operationResult, results);
    }
}
