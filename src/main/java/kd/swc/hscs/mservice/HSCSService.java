/*
 * Serves as the entry point for salary calculation work. The asynchronous methods (calculate,
 * cancelCal, afterTaxCal) capture the caller's RequestContext, submit a one-off job to a named
 * thread pool and return at once. Their errors are only logged. The synchronous counterparts run
 * the same task classes on the calling thread and return what those tasks collect. Analog
 * calculation and item fetching wrap their outcome in a map with "success", "message" and "data"
 * keys. Tax calculation errors are routed to CalService together with an application cache scoped
 * to the record.
 */
package kd.swc.hscs.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.attintegrate.AttIntegrateService;
import kd.swc.hscs.business.cal.service.AfterTaxCalService;
import kd.swc.hscs.business.cal.service.AnalogCalService;
import kd.swc.hscs.business.cal.service.CalService;
import kd.swc.hscs.business.cal.service.PreTaxCalService;
import kd.swc.hscs.business.schedule.CancelCalAsyncTask;
import kd.swc.hscs.business.schedule.SalaryCalculateAsyncTask;
import kd.swc.hscs.mservice.api.IHSCSService;

/**
 * kd.swc.hscs.mservice
 * 服务实现类
 **/
public class HSCSService implements IHSCSService{

    private static final Log log = LogFactory.getLog(HSCSService.class);

    @Override
    public void calculate(Long calTaskId, Long recordId, String calType, boolean resultCheck) {
        log.info("async calculate request start,calTaskId={},recordId={}", calTaskId, recordId);
        // The context must be read on the calling thread. The pool thread installs it with
        // copyAndSet before running the task, so the task sees the caller's trace ID and session.
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("SALARYCAL_POOL_ASYNC", () -> {
            try {
                RequestContext.copyAndSet(ctx);
                log.info("asyncService.execute,tranceId= {}", ctx.getTraceId());
                SalaryCalculateAsyncTask asyncService = new SalaryCalculateAsyncTask();
                // A fresh map that is never read afterwards is passed, so no per-person results
                // come back from this path. The synchronous variant passes TRUE in the sixth
                // position and reads its map back.
                asyncService.execute(RequestContext.get().getTraceId(), calTaskId, recordId, calType, resultCheck, false, new HashMap<>(), false);
            } catch (Exception e) {
                // The caller has already returned, so an exception here is visible only in the
                // log.
                log.error("calculate error ：",e);
            }
        });
        // This is logged right after submission, not after the calculation finishes.
        log.info("async calculate request end,calTaskId={},recordId={}", calTaskId, recordId);
    }

    @Override
    public void cancelCal(Long calTaskId, Long calRecordId, List<Long> calPersonIdList, String cancelType) {
        log.info("async cancel cal request start,calTaskId={},calRecordId={}", calTaskId,
            calRecordId);
        // CancelCalAsyncTask.execute takes a single map, so the four arguments are packed under
        // fixed keys before the job is submitted. The lambda captures this map.
        Map<String,Object> params = new HashMap<>(5);
        params.put("calTaskId", calTaskId);
        params.put("calPersonIdList", calPersonIdList);
        params.put("calRecordId", calRecordId);
        params.put("cancelType", cancelType);
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("CANCELCAL_POOL_ASYNC", () -> {
            try {
                RequestContext.copyAndSet(ctx);
                log.info("cancel Cal,traceId={}", ctx.getTraceId());
                CancelCalAsyncTask asyncService = new CancelCalAsyncTask();
                asyncService.execute(params);
            } catch (Exception e) {
                log.error("calculate error ：",e);
            }
        });
        log.info("async cancel cal request end,calTaskId={},calRecordId = {}",calTaskId,
            calRecordId);
    }

    @Override
    public List<Map<String, Object>> salaryCalPreTax(Long calTaskId, List<Long> calPersonIdList, String calType) {
        PreTaxCalService preTaxCalService = new PreTaxCalService();
        // Only a null or empty calType is replaced by "preTaxCal". Any other value is passed on
        // unchanged.
        if(SWCStringUtils.isEmpty(calType)){
            calType = "preTaxCal";
        }
        return preTaxCalService.salaryCal(calTaskId, calPersonIdList, calType);
    }

    @Override
    public List<Map<String, Object>> syncSalaryCal(Long calTaskId, Long recordId, String calType) {
        log.info("syncSalaryCal start,calTaskId={},recordId={},calType={}",calTaskId, recordId,calType);
        // The task fills this map, keyed by Long. Its values are then copied into a list whose
        // order follows HashMap iteration, not the order of the input.
        Map<Long,Map<String,Object>> responseMap = new HashMap<>(16);
        SalaryCalculateAsyncTask salaryCalculateAsyncTask = new SalaryCalculateAsyncTask();
        // This runs on the calling thread and blocks until the task ends. Unlike calculate, any
        // exception propagates to the caller.
        salaryCalculateAsyncTask.execute(RequestContext.get().getTraceId(), calTaskId, recordId, calType, Boolean.FALSE, Boolean.TRUE, responseMap, Boolean.FALSE);
        log.info("syncSalaryCal end,calTaskId={},recordId={},calType={}",calTaskId, recordId,calType);
        return responseMap.values().stream().collect(Collectors.toList());
    }

    @Override
    public void integrateAttData(Long batchLogId, Long creatorId) {
        // The integration runs synchronously on the calling thread.
        new AttIntegrateService(batchLogId,creatorId).integrate();
    }

    @Override
    public List<Map<String, Object>> syncCancelCal(Long calTaskId, Long calRecordId, List<Long> calPersonIdList, String cancelType) {
        CancelCalAsyncTask asyncService = new CancelCalAsyncTask();
        return asyncService.syncCancelCal(calTaskId,calRecordId,calPersonIdList,cancelType);
    }

    @Override
    public Map<String,Object> analogCal(Map<String,Object> requestMap) {
        Map<String,Object> responseMap = new HashMap<>(16);
        // A null or empty request skips the service entirely and returns failure with null data.
        if(requestMap !=null && requestMap.size()!=0){
            AnalogCalService analogCalService = new AnalogCalService();
            try{
                Map<String,Object> data = analogCalService.analogCal(requestMap);
                responseMap.put("success", Boolean.TRUE);
                // The "message" key is set to null on success, so callers always get the same
                // three keys.
                responseMap.put("message", null);
                responseMap.put("data", data);
            }catch (Exception ex){
                log.error("AnalogCalService.analogCal error",ex);
                String message = ex.getMessage();
                // An exception without a message, such as a bare NullPointerException, is reported
                // with a generic localized text instead of null.
                if(SWCStringUtils.isEmpty(message)){
                    message = ResManager.loadKDString("模拟计算失败，未知异常，请联系管理员。",
                        "HSCSService_1", "swc-hscs-mservice",
                        new Object[0]);
                }
                responseMap.put("success", Boolean.FALSE);
                responseMap.put("message", message);
                responseMap.put("data", null);
            }
            return responseMap;
        }else{
            responseMap.put("success", Boolean.FALSE);
            responseMap.put("message", ResManager.loadKDString("模拟计算接口入参为空。",
                "HSCSService_0", "swc-hscs-mservice",
                new Object[0]));
            responseMap.put("data", null);
            return responseMap;
        }
    }

    @Override
    public void afterTaxCal(Long calTaskId, Long calRecordId, Long calBatchId,
                            List<Long> calPersonIdList, boolean resultCheck) {
        log.info("Async afterTaxCal request start, calTaskId={}, calRecordId={}, calBatchId={}",
                calTaskId, calRecordId, calBatchId);
        RequestContext ctx = RequestContext.get();
        // The pattern is the same as calculate: the context is captured, the job is submitted, the
        // method returns at once and failures are only logged.
        ThreadPools.executeOnce("AFTERTAXCAL_POOL_ASYNC", () -> {
            try {
                RequestContext.copyAndSet(ctx);
                AfterTaxCalService afterTaxCalService = new AfterTaxCalService();
                afterTaxCalService.autoAfterTaxCal(calTaskId, calRecordId, calBatchId , calPersonIdList, resultCheck, false, new HashMap<>(0));
            } catch (Exception e) {
                log.error("afterTaxCal error:", e);
            }
        });
        log.info("async afterTaxCal request end, calTaskId={}, calRecordId={}, calBatchId={}",
                calTaskId, calRecordId, calBatchId);
    }


    /**
     * 处理计税失败的数据
     *
     * @param calTaskId 计算任务ID
     * @param recordId 计算ID
     * @param calBatchId 计算批次ID
     * @param errorMap 错误数据信息 key为计算人员id value为错误信息
     * @param calType 调用
     *
     */
    @Override
    public void handleTaxDirectCalError(Long calTaskId, Long recordId, Long calBatchId,  Map<Long, String> errorMap, String calType) {
        log.info("handleTaxDirectCalError start, calTaskId={}, recordId={}, calBatchId={}, errorCount={}",
                calTaskId, recordId, calBatchId, errorMap != null ? errorMap.size() : 0);

        // A null or empty error map ends the method after the start log, which reports
        // errorCount=0.
        if (errorMap == null || errorMap.isEmpty()) {
            return;
        }

        // The IDs are turned into strings for the CalService constructor. A null Long becomes the
        // text "null" through String.valueOf.
        CalService calService = new CalService(String.valueOf(calTaskId), String.valueOf(recordId),
                String.valueOf(calBatchId), false, new HashMap<>(0));

        // 获取应用缓存
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
        // The cache passed here is looked up by "SWC_CAL_" plus the record ID; record 88 gives
        // "SWC_CAL_88". Locale.ROOT keeps that key independent of the default locale.
        calService.handleCheckErrorData(errorMap, appCache, calType, null, false);
        log.info("handleTaxDirectCalError end, calTaskId={}, recordId={}", calTaskId, recordId);
    }

    @Override
    public Map<String, Object> fetchItemData(Long calTaskId, Long calPersonId, Long formulaId, Map<String,Object> spItemDataMap) {
        Map<String,Object> responseMap = new HashMap<>(16);
        // All three IDs must be non-null or the method returns failure. spItemDataMap is not
        // checked and is passed through even when null.
        if(calTaskId !=null && calPersonId!=null && formulaId!=null){
            AnalogCalService analogCalService = new AnalogCalService();
            try{
                Map<String,Object> data = analogCalService.fetchItemData(calTaskId,calPersonId,formulaId,spItemDataMap);
                responseMap.put("success", Boolean.TRUE);
                responseMap.put("message", null);
                responseMap.put("data", data);
            }catch (Exception ex){
                log.error("AnalogCalService.fetchItemData error",ex);
                String message = ex.getMessage();
                if(SWCStringUtils.isEmpty(message)){
                    message = ResManager.loadKDString("模拟取数失败，未知异常，请联系管理员。",
                            "HSCSService_3", "swc-hscs-mservice",
                            new Object[0]);
                }
                responseMap.put("success", Boolean.FALSE);
                responseMap.put("message", message);
                responseMap.put("data", null);
            }
            return responseMap;
        }else{
            responseMap.put("success", Boolean.FALSE);
            responseMap.put("message", ResManager.loadKDString("模拟取数接口入参为空。",
                    "HSCSService_2", "swc-hscs-mservice",
                    new Object[0]));
            responseMap.put("data", null);
            return responseMap;
        }
    }
}
