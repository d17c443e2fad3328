/*
 * Declares conversions from pay bills and draft trade records into electronic pay and receive
 * bills, plus a payment registration whose outcomes come back as NoteResult entries.
 */
package kd.tmc.cdm.business.ebservice.draftbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.bean.Pair;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

public interface IElcManager {

	List<DynamicObject> payBillToElePayBill(List<DynamicObject> ticketContextList);

	/**
	 * 付款业务登记
	 *
	 * @param ticketContextList
	 */
	List<NoteResult> remitRegister(List<DynamicObject> ticketContextList);

	/**
	 * 票据交易记录转换为收票电票
	 */
	List<DynamicObject> draftTradeBillToEleRecBill(List<Pair<DynamicObject, List<DynamicObject>>> tradeBills);

}
