/*
 * Error codes of draft trades and their electronic submission: a trade bill, draft or electronic
 * draft already being processed, or an update refused for that reason.
 */
package kd.tmc.cdm.common.errorcode;

import kd.bos.exception.ErrorCode;

public class DraftTradeCode {
    public ErrorCode DRAFTTRADEERR() {
        return new ErrorCode("DRAFTTRADEERR", "业务处理单已在提交处理中，请刷新后重试。");
    }

    public ErrorCode DRAFTBILLERR() {
        return new ErrorCode("DRAFTBILLERR", "票据已在交易处理中，请刷新后重试。");
    }

    public ErrorCode ELECBILLERR() {
        return new ErrorCode("ELECBILLERR", "部分电子票据正在与银行交易中，请刷新后重试。");
    }

    public ErrorCode CDM_UPDATE_SQL_EXCEPTION() {
        return new ErrorCode("CDM_UPDATE_SQL_EXCEPTION", "部分电子票据正在与银行交易中，更新失败，请刷新后重试。");
    }
}
