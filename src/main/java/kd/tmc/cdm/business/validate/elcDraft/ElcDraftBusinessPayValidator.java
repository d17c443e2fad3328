/*
 * Checks whether each electronic draft may take the requested business operation, adding at most
 * one error per draft. The operation type comes from the constructor or, when that is empty, from
 * the opType option variable. Every draft first passes common checks on void status, pending bank
 * status and the send-back flag. Only then does a switch choose one operation-specific rule based
 * on note status, circulation status, trade type and bank status. Operations without a case get
 * the common checks only.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 电票业务支付校验
 */
public class ElcDraftBusinessPayValidator extends AbstractTmcBizOppValidator {
  /**
   * Once filled from the option variable in validate, the value stays on the instance, so later
   * calls reuse it instead of reading the option again.
   */
  private String opType;

  public ElcDraftBusinessPayValidator(String opType) {
    this.opType = opType;
  }

  public ElcDraftBusinessPayValidator() {}

  /**
   * Lists the fields loaded on each data entity before validate runs; every field read by the
   * checks below appears here.
   */
  @Override
  public List<String> getSelector() {
    List<String> selector = new ArrayList<>();
    selector.add("sourcenumber");
    selector.add("sourceid");
    selector.add("ticketstatus");
    selector.add("ebstatus");
    selector.add("backflag");
    selector.add("fileid");
    selector.add("filename");
    selector.add("filepath");
    selector.add("notestatus");
    selector.add("cirstatus");
    selector.add("subrange");
    selector.add("billno");
    selector.add("tradetype");
    selector.add("autoaccept");
    return selector;
  }

  public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
    if (StringUtils.isEmpty(opType)) {
      this.opType = getOption().getVariableValue("opType");
    }

    // check runs first and stops at its own first failure, so a draft that fails a common rule
    // never reaches the operation-specific rule. This keeps each draft to one message.
    for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
      //1 验证基础信息
      if (check(extendedDataEntity, opType)) {
        // continue and break have the same effect in every case, because nothing follows the
        // switch inside the loop.
        switch (ElcDraftBillOpEnum.getByValue(opType)) {
          case REMITREGISTER:
            // 开票登记操作
            if (!remitRegister(extendedDataEntity)) {
              continue;
            }
            break;
          case REMITCONFIRM:
            if (!remitConfirm(extendedDataEntity)) {
              continue;
            }
            break;
          case REMITACCEPT:
            if (!remitAccept(extendedDataEntity)) {
              continue;
            }
            break;
          case REMITRECEIVE:
            if (!remitReceive(extendedDataEntity)) {
              continue;
            }
            break;
          case TICKETGUARANTEE:
            if (!ticketGuarantee(extendedDataEntity)) {
              continue;
            }
            break;
          case REMITCANCLE:
            if (!remitcancle(extendedDataEntity)) {
              continue;
            }
            break;
          case REMITREVOCATION:
            if (!remitRevocation(extendedDataEntity)) {
              continue;
            }
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Passes only when the note status is CS01 and the circulation status is TF0101.
   */
  private boolean ticketGuarantee(ExtendedDataEntity extendedDataEntity) {
    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
    String noteStatus = dataEntity.getString("notestatus");
    String cirStatus = dataEntity.getString("cirstatus");
    if (!(EleDraftNoteStatusEnum.CS01.getValue().equals(noteStatus)
        && EleDraftCirStatusEnum.TF0101.getValue().equals(cirStatus))) {
      addMessage(
          extendedDataEntity,
          ResManager.loadKDString(
              "只有出票已登记状态的电票才可操作出票保证。",
              "ElcDraftBusinessPayValidator_6",
              "tmc-cdm-business",
              new Object[0]),
          ErrorLevel.Error);
      return false;
    }
    return true;
  }

  /**
   * Passes only when the note status is CS02 and the circulation status is TF0101.
   */
  private boolean remitReceive(ExtendedDataEntity extendedDataEntity) {
    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
    String noteStatus = dataEntity.getString("notestatus");
    String cirStatus = dataEntity.getString("cirstatus");
    if (EleDraftNoteStatusEnum.CS02.getValue().equals(noteStatus)
        && EleDraftCirStatusEnum.TF0101.getValue().equals(cirStatus)) {
      return true;
    } else {
      addMessage(
          extendedDataEntity,
          ResManager.loadKDString(
              "只有票据状态为“已承兑”且流通标识为“待收票”的票据才能进行提示收票。",
              "ElcDraftBusinessPayValidator_15",
              "tmc-cdm-business",
              new Object[0]),
          ErrorLevel.Error);
    }
    return false;
  }

  /**
   * Requires circulation status TF0302 together with note status CS01 or CS02. Even then, a draft
   * whose last trade was remit register and succeeded at the bank is rejected.
   */
  private boolean remitcancle(ExtendedDataEntity extendedDataEntity) {
    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
    String noteStatus = dataEntity.getString("notestatus");
    String cirStatus = dataEntity.getString("cirstatus");
    String tradeType = dataEntity.getString("tradetype");
    String ebStatus = dataEntity.getString("ebstatus");
    if (EleDraftCirStatusEnum.TF0302.getValue().equals(cirStatus)
        && (EleDraftNoteStatusEnum.CS01.getValue().equals(noteStatus)
            || EleDraftNoteStatusEnum.CS02.getValue().equals(noteStatus))) {
      if (ElcDraftBillOpEnum.REMITREGISTER.getValue().equals(tradeType)
          && EbStatus.BANK_SUCCESS.getName().equals(ebStatus)) {
        addMessage(
            extendedDataEntity,
            ResManager.loadKDString(
                "操作类型为“开票登记”且操作状态为“交易成功”的票据不能发起“撤销”操作。",
                "ElcDraftBusinessPayValidator_16_1",
                "tmc-cdm-business",
                new Object[0]),
            ErrorLevel.Error);
        return false;
      }
      return true;
    } else {
      addMessage(
          extendedDataEntity,
          ResManager.loadKDString(
              "只有票据状态为已出票或已承兑，流通标识为已锁定时可以进行撤销操作。",
              "ElcDraftBusinessPayValidator_17",
              "tmc-cdm-business",
              new Object[0]),
          ErrorLevel.Error);
      return false;
    }
  }

  /**
   * Checks run in order: an empty billno is rejected first. Then circulation TF0101, note CS01 or
   * CS02, and a bank status of success or failure must all hold.
   */
  private boolean remitRevocation(ExtendedDataEntity extendedDataEntity) {
    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
    String ebStatus = dataEntity.getString("ebstatus");
    String noteStatus = dataEntity.getString("notestatus");
    String cirStatus = dataEntity.getString("cirstatus");
    String billno = dataEntity.getString("billno");
    if (StringUtils.isEmpty(billno)) {
      addMessage(
          extendedDataEntity,
          ResManager.loadKDString(
              "当前票据未完成出票，不能撤销出票。",
              "ElcDraftBusinessPayValidator_18",
              "tmc-cdm-business",
              new Object[0]),
          ErrorLevel.Error);
      return false;
    }
    if (EleDraftCirStatusEnum.TF0101.getValue().equals(cirStatus)
        && (EleDraftNoteStatusEnum.CS01.getValue().equals(noteStatus)
            || EleDraftNoteStatusEnum.CS02.getValue().equals(noteStatus))
        && (EbStatus.BANK_SUCCESS.getName().equals(ebStatus)
            || EbStatus.BANK_FAIL.getName().equals(ebStatus))) {
      return true;
    } else {
      addMessage(
          extendedDataEntity,
          ResManager.loadKDString(
              "只有“票据状态”为已出票或已承兑，“流通标识”为待收票，“电票交易状态“为交易成功或交易失败的数据可以操作<撤销出票>。",
              "ElcDraftBusinessPayValidator_23",
              "tmc-cdm-business",
              new Object[0]),
          ErrorLevel.Error);
      return false;
    }
  }

  /**
   * A null note status equals none of the three accepted values, so it is rejected.
   */
  private boolean remitRegister(ExtendedDataEntity extendedDataEntity) {
    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
    String noteStatus = dataEntity.getString("notestatus");
    boolean isInitState =
        "innit".equals(noteStatus)
            || "".equals(noteStatus)
            || "preregister".equals(noteStatus); // 初始态或预登记状态才可做开票登记
    if (!isInitState) {
      addMessage(
          extendedDataEntity,
          ResManager.loadKDString(
              "票据状态为初始状态时才可做开票登记",
              "ElcDraftBusinessPayValidator_2",
              "tmc-cdm-business",
              new Object[0]),
          ErrorLevel.Error);
      return false;
    }
    return true;
  }

  /**
   * Decides whether a draft may be sent for acceptance. A draft whose last trade was remit cancel
   * passes the first stage only when autoaccept is false and the cancel succeeded at the bank.
   * Example: autoaccept true with cancel success gives message 24. Either autoaccept setting with
   * cancel not yet successful gives message 22. Every draft that passes the first stage must still
   * be CS01 with TF0101.
   */
  private boolean remitAccept(ExtendedDataEntity extendedDataEntity) {
    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
    String noteStatus = dataEntity.getString("notestatus");
    String cirStatus = dataEntity.getString("cirstatus");
    String tradeType = dataEntity.getString("tradetype");
    boolean autoAccept = dataEntity.getBoolean("autoaccept");
    String ebStatus = dataEntity.getString("ebstatus");
    if (autoAccept
        || !ElcDraftBillOpEnum.REMITCANCLE.getValue().equals(tradeType)
        || !EbStatus.BANK_SUCCESS.getName().equals(ebStatus)) {
      // Inside the outer branch, this case is reached only when autoaccept is true; it is tested
      // before the general cancel case so it gets its own message.
      if (autoAccept
          && ElcDraftBillOpEnum.REMITCANCLE.getValue().equals(tradeType)
          && EbStatus.BANK_SUCCESS.getName().equals(ebStatus)) {
        addErrorMessage(
            extendedDataEntity,
            ResManager.loadKDString(
                "自动提示承兑的票据，撤销的单据不能再次发起提示承兑。",
                "ElcDraftBusinessPayValidator_24",
                "tmc-cdm-business",
                new Object[0]));
        return false;
      }
      if (ElcDraftBillOpEnum.REMITCANCLE.getValue().equals(tradeType)) {
        addMessage(
            extendedDataEntity,
            ResManager.loadKDString(
                "撤销的单据不能再次发起提示承兑。",
                "ElcDraftBusinessPayValidator_22",
                "tmc-cdm-business",
                new Object[0]),
            ErrorLevel.Error);
        return false;
      }
    }
    // Drafts whose trade type is not remit cancel come straight here, whatever their autoaccept
    // setting or bank status.
    if (EleDraftNoteStatusEnum.CS01.getValue().equals(noteStatus)
        && EleDraftCirStatusEnum.TF0101.getValue().equals(cirStatus)) {
      return true;
    } else {
      addMessage(
          extendedDataEntity,
          ResManager.loadKDString(
              "只有票据状态为“已出票”且流通标识为“待收票”的票据才能进行提示承兑。",
              "ElcDraftBusinessPayValidator_13",
              "tmc-cdm-business",
              new Object[0]),
          ErrorLevel.Error);
      return false;
    }
  }

  /**
   * All three file fields must be non-empty; if any one is missing, the contract confirmation is
   * rejected.
   */
  private boolean remitConfirm(ExtendedDataEntity extendedDataEntity) {
    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
    String fileId = dataEntity.getString("fileid");
    String fileName = dataEntity.getString("filename");
    String filePath = dataEntity.getString("filepath");
    if (!StringUtils.isEmpty(fileId)
        && !StringUtils.isEmpty(fileName)
        && !StringUtils.isEmpty(filePath)) {
      return true;
    } else {
      addMessage(
          extendedDataEntity,
          ResManager.loadKDString(
              "电子合同文件信息缺失，不能进行确认合同操作",
              "ElcDraftBusinessPayValidator_12",
              "tmc-cdm-business",
              new Object[0]),
          ErrorLevel.Error);
      return false;
    }
  }

  /**
   * 业务校验
   */
  private boolean check(ExtendedDataEntity extendedDataEntity, String opType) {
    // Runs the checks shared by all operations and returns false on the first failure after adding
    // its message. The order is void status, then pending bank status, then the send-back flag.
    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
    /** 单据状态，即电票业务状态操作状态 */
    String ebStatus = dataEntity.getString("ebstatus");
    /** 打回状态 */
    String isBack = dataEntity.getString("backflag");
    /** 票据状态 */
    String noteStatus = dataEntity.getString("notestatus");
    String cirStatus = dataEntity.getString("cirstatus");
    // 票据状态为已作废，不能进行任何业务操作
    if (EleDraftNoteStatusEnum.CS05.getValue().equals(noteStatus)
        && EleDraftCirStatusEnum.TF0501.getValue().equals(cirStatus)) {
      addMessage(
          extendedDataEntity,
          ResManager.loadKDString(
              "票据已作废不能进行业务操作",
              "ElcDraftBusinessPayValidator_10",
              "tmc-cdm-business",
              new Object[0]),
          ErrorLevel.Error);
      return false;
    }
    // 操作类型为撤销出票和撤销时不验证电票端操作状态
    if (!ElcDraftBillOpEnum.REMITREVOCATION.getValue().equals(opType)
        && !ElcDraftBillOpEnum.REMITCANCLE.getValue().equals(opType)
        && (EbStatus.BANK_PROCESSING.getName().equals(ebStatus)
            || EbStatus.EB_PROCESSING.getName().equals(ebStatus)
            || EbStatus.BANK_EXCEPTION.getName().equals(ebStatus)
            || "BANK_UNKNOWN".equals(ebStatus))) {
      addMessage(
          extendedDataEntity,
          ResManager.loadKDString(
              "请先同步电票操作状态后再进行下次操作。",
              "ElcDraftBusinessPayValidator_4",
              "tmc-cdm-business",
              new Object[0]),
          ErrorLevel.Error);
      return false;
    }
    // A send-back flag of "1" blocks every operation, including revocation and cancel.
    if ("1".equals(isBack)) {
      addMessage(
          extendedDataEntity,
          ResManager.loadKDString(
              "已打回的票据不能进行业务操作",
              "ElcDraftBusinessPayValidator_9",
              "tmc-cdm-business",
              new Object[0]),
          ErrorLevel.Error);
      return false;
    }
    return true;
  }
}
