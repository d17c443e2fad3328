/*
 * Runs one connection test per operation, whatever records are passed, and turns a reported or
 * thrown failure into a KDBizException with the CONNECT_ERROR code.
 */
package kd.tmc.cdm.business.validate.basedata;

import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.service.ebservice.errorcode.EBErrorCode;
import kd.tmc.fbp.service.ebservice.service.TestConnectService;

public class TestConnectValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        try {
            Map<String, Object> resultMap = TestConnectService.testConnect();
            // The flag goes through String.valueOf, so a missing entry becomes "null", parses as
            // false and counts as success.
            if (Boolean.parseBoolean(String.valueOf(resultMap.get("iserror")))) {
                throw new KDBizException(new EBErrorCode().CONNECT_ERROR(), new Object[]{resultMap.get("message")});
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e, new EBErrorCode().CONNECT_ERROR(), new Object[]{e.getMessage()});
        }
    }
}
