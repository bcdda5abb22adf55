/*
 * Checks a request map for a tax-source item query, turns its string IDs into longs and passes
 * them to TaxDataPushService. It returns the service's own result map, or a map with "success" set
 * to false and a "message". Empty or missing parameters return the same localized message whether
 * the whole map is empty or only one field is.
 */
package kd.swc.hscs.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.tax.service.TaxDataPushService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.mservice.api.ICalTableService;

/**
 * kd.swc.hscs.mservice
 * 服务实现类
 * <p>
 * 税金推送接口
 **/
public class CalTableService implements ICalTableService{

    private static final Log log = LogFactory.getLog(CalTableService.class);


    @Override
    public Map<String, Object> getTaxSourceItemResultValue(Map<String, Object> params) {
        // The map starts empty. On the normal path it is replaced by the push service's map. If
        // that call throws, this original map is the one filled with the failure fields.
        Map<String, Object> result = new HashMap<String, Object>(16);
        if(params ==null || params.size()==0){
            log.info("getTaxSourceItemResultValue-params is empty.");
            result.put("success",Boolean.FALSE);
            result.put("message",ResManager.loadKDString("接口参数不能为空，请检查。", "CalTableService_0", "swc-hscs-mservice", new Object[0]));
            return result;
        }
        // Each value is cast directly, so a non-String value raises ClassCastException here,
        // before any emptiness check. That exception is not caught by this method.
        String calTaskId = (String)params.get("calTaskId");
        String calRecordId = (String)params.get("calRecordId");
        String calBatchId = (String)params.get("calBatchId");
        List<String> data = (List) params.get("data");
        if(
                SWCStringUtils.isEmpty(calTaskId) ||
                        SWCStringUtils.isEmpty(calRecordId) ||
                        SWCStringUtils.isEmpty(calBatchId) ||
                        SWCListUtils.isEmpty(data)
        ){
            log.info("getTaxSourceItemResultValue-params has some empty.");
            result.put("success",Boolean.FALSE);
            result.put("message",ResManager.loadKDString("接口参数不能为空，请检查。", "CalTableService_0", "swc-hscs-mservice", new Object[0]));
            return result;
        }
        CalUtils.printLog("getTaxSourceItemResultValue request =>", params);

        // Each element is parsed with Long.valueOf, so "1001" becomes 1001L. A non-numeric
        // element, like the ID parses below, throws NumberFormatException outside the try and
        // reaches the caller as an exception.
        List<Long> calPersonIdList = data.stream().map(e -> Long.valueOf(e)).collect(Collectors.toList());
        TaxDataPushService pushService =
                new TaxDataPushService(Long.parseLong(calTaskId), Long.parseLong(calRecordId),
                        Long.parseLong(calBatchId), false, new HashMap<>(16));
        try {
            result = pushService.getTaxSourceItemResultValue(calPersonIdList);
        } catch (Exception e){
            // The catch covers only the push call. The message is the exception's own text, which
            // may be null.
            log.error("TaxDataPushService.getTaxSourceItemResultValue error",e);
            result.put("success",Boolean.FALSE);
            result.put("message",e.getMessage());
        }
        return result;
    }
}
