/*
 * Creates pay details in two ways. The typed method hands its arguments straight to
 * CreatePayDetailService. The map-based method first checks each field, maps the type code to an
 * enum value, calls the same service and converts the PayDetailResult into a map. Every check
 * failure is returned as an ApiResult failure map rather than thrown.
 */
package kd.swc.hscs.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.PayDetailResult;
import kd.swc.hscs.business.paydetail.CreatePayDetailService;
import kd.swc.hscs.mservice.api.IPayDetailService;

public class PayDetailService implements IPayDetailService {

    private static final Log log = LogFactory.getLog(PayDetailService.class);


    @Override
    public PayDetailResult synCreatePayDetail(List<Long> calPersonIds, CreatePayDetailType type,
                                              Long calPayRollTaskId) {
        CreatePayDetailService payDetailService = new CreatePayDetailService();
        // Both trailing arguments are always null from this class.
        return payDetailService.createPayDetail(calPersonIds, type, calPayRollTaskId, null, null);
    }

    @Override
    public Map<String, Object> synCreatePayDetails(Map<String, Object> param) {
        if (param == null) {
            return ApiResult.toMap(ApiResult.fail("param is null"));
        }
        // These casts are unchecked. A wrong value type, such as an Integer under
        // "calpayrolltaskid", throws ClassCastException, which is not caught. List elements are
        // not type-checked until the service uses them.
        List<Long> calPersonIds = (List<Long>) param.get("dataList");
        if (CollectionUtils.isEmpty(calPersonIds)) {
            return ApiResult.toMap(ApiResult.fail("dataList isempty"));
        }
        Long calPayRollTaskId = (Long) param.get("calpayrolltaskid");
        if (calPayRollTaskId == null) {
            return ApiResult.toMap(ApiResult.fail("calpayrolltaskid is null"));
        }
        String type = (String) param.get("type");
        CreatePayDetailType createPayDetailType;
        // Only the NORMAL and RESEND codes are accepted. Any other code, even one the enum may
        // define, is rejected as not existing.
        if (SWCStringUtils.isEmpty(type)) {
            return ApiResult.toMap(ApiResult.fail("type isempty"));
        } else if (CreatePayDetailType.NORMAL.getCode().equals(type)) {
            createPayDetailType = CreatePayDetailType.NORMAL;
        } else if (CreatePayDetailType.RESEND.getCode().equals(type)) {
            createPayDetailType = CreatePayDetailType.RESEND;
        } else {
            return ApiResult.toMap(ApiResult.fail("type is not exist"));
        }
        CreatePayDetailService payDetailService = new CreatePayDetailService();
        PayDetailResult payDetailResult = payDetailService.createPayDetail(calPersonIds, createPayDetailType, calPayRollTaskId, null, null);
        // A null result is reported as a failure instead of being wrapped as success.
        if (payDetailResult == null) {
            return ApiResult.toMap(ApiResult.fail("createpaydetail is error"));
        }
        Map map;
        try {
            map = SWCJSONUtils.convertObjectToMap(payDetailResult);
        } catch (Exception exception) {
            log.error("synCreatePayDetails convertToMap error", exception);
            return ApiResult.toMap(ApiResult.fail("result converttomap error"));
        }
        return ApiResult.toMap(ApiResult.success(map));
    }
}
