/*
 * Releases or recovers salary slips for a calculation record, either in the background or on the
 * caller's thread. The asynchronous methods put the record ID in a parameter map, capture the
 * caller's RequestContext, submit a one-off pool job and return at once. The synchronous methods
 * add a "responseMap" entry that the task can fill, and return that map after the task finishes.
 */
package kd.swc.hscs.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.swc.hscs.business.schedule.salaryslip.CalSalaryRecoverAsyncTask;
import kd.swc.hscs.business.schedule.salaryslip.CalSalaryReleaseAsyncTask;
import kd.swc.hscs.mservice.api.ISalarySlipService;

public class SalarySlipService implements ISalarySlipService{

    private static final Log log = LogFactory.getLog(SalarySlipService.class);

    @Override
    public String calSalarySlipRelease(Long recordId) {
        log.info("async calSalaryRelease request start,recordId={}", recordId);
        Map<String, Object> params = new HashMap<>(2);
        params.put("recordId", recordId);
        // This local is never reassigned, and the lambda cannot change it. The method therefore
        // always returns the empty string, and the end log always shows an empty taskId.
        String taskId = "";
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("SALARYSLIPRELEASE_POOL_ASYNC", () -> {
            try {
                // The captured context is installed on the pool thread and also passed to execute
                // directly.
                RequestContext.copyAndSet(ctx);
                log.info("asyncService.asyncRelease");
                CalSalaryReleaseAsyncTask asyncService = new CalSalaryReleaseAsyncTask();
                asyncService.execute(ctx, params);
            } catch (Exception e) {
                // The caller has already returned, so a failure here appears only in the log.
                log.error("calSalarySlipRelease error ：",e);
            }
        });
        log.info("async calSalaryRelease request end,recordId={},taskId={}", recordId,taskId);
        return taskId;
    }

    @Override
    public Map<Long, Map<String, Object>> releaseSalarySlipForSync(Long recordId) {
        CalSalaryReleaseAsyncTask asyncService = new CalSalaryReleaseAsyncTask();
        Map<String, Object> params = new HashMap<>(2);
        Map<Long, Map<String, Object>> responseMap = new HashMap<>(16);
        params.put("recordId", recordId);
        // The map is placed in the parameters by reference. Whatever the task puts into it, keyed
        // by Long, is what this method returns; it is empty if the task adds nothing.
        params.put("responseMap", responseMap);
        // This runs on the calling thread, so it blocks until the release ends, and exceptions
        // propagate.
        asyncService.execute(RequestContext.get(),params);
        return responseMap;
    }

    @Override
    public String calSalarySlipRecover(Long recordId) {
        log.info("async calSalaryRecover request start,recordId={}", recordId);
        Map<String, Object> params = new HashMap<>(2);
        params.put("recordId", recordId);
        String taskId = "";
        RequestContext ctx = RequestContext.get();
        // The pattern matches release: the context is captured, the job is submitted to its own
        // pool and the method returns immediately.
        ThreadPools.executeOnce("SALARYSLIPRECOVER_POOL_ASYNC", () -> {
            try {
                RequestContext.copyAndSet(ctx);
                log.info("asyncService.asyncRecover");
                CalSalaryRecoverAsyncTask asyncService = new CalSalaryRecoverAsyncTask();
                asyncService.execute(ctx, params);
            } catch (Exception e) {
                log.error("calSalarySlipRecover error ：",e);
            }
        });
        log.info("async calSalaryRecover request end,recordId={},taskId={}", recordId,taskId);
        return taskId;
    }

    @Override
    public Map<Long, Map<String, Object>> recoverSalarySlipForSync(Long recordId) {
        Map<String, Object> params = new HashMap<>(2);
        Map<Long, Map<String, Object>> responseMap = new HashMap<>(16);
        params.put("recordId", recordId);
        params.put("responseMap", responseMap);
        CalSalaryRecoverAsyncTask asyncService = new CalSalaryRecoverAsyncTask();
        // This blocks the caller like the synchronous release. The response map is returned only
        // after execute completes.
        asyncService.execute(RequestContext.get(), params);
        return responseMap;
    }

}
