/*
 * Adds accounting persons to a payroll task in the background, page by page, and keeps a progress
 * entry in the "hsas" cache current after each page. Each page of archive ids is first mapped to
 * archive version ids by getVersionIds, which also records archives with no fitting version as
 * failures in the same progress entry. The progress entry must already be in the cache under the
 * task's key before execute runs, because it is read and changed without a null check. Whether the
 * run ends normally or with an exception, the final progress is written back and the task's person
 * count is recalculated.
 */
package kd.swc.hscs.business.schedule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;

/**
 * 后台添加核算名单：按页添加，并更新缓存中的添加进度
 */
public class AddCalPersonAsyncTask {

    /**
     * Ids per page. For example, 1200 archive ids run as pages of 500, 500 and 200.
     */
    private static final int PAGE_SIZE = 500;

    public void execute(Map<String, Object> params) {
        Long calTaskId = (Long) params.get("calTaskId");
        List<Long> fileIdList = (List<Long>) params.get("fileIdList");
        ISWCAppCache appCache = SWCAppCache.get("hsas");
        String progressKey = CalPersonHelper.getAddPersonProgresKey(calTaskId);
        // The caller must have put this entry in the cache, with total already set, because the
        // remaining count below is worked out from it.
        CalPersonAddProgressInfo progress = appCache.get(progressKey, CalPersonAddProgressInfo.class);
        try {
            DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
            // The id list is copied before partitioning, so the pages are views of the copy rather
            // than of the caller's list.
            for (List<Long> page : Lists.partition(new ArrayList<>(fileIdList), PAGE_SIZE)) {
                CalAddPersonService service = new CalAddPersonService(task, getVersionIds(task, page, params, progress), params, false);
                service.setExc(Boolean.TRUE.equals(params.get("isExc")));
                // Success counts only the ids returned by the add. Fail is the size of the whole
                // fail map, which holds failures from the service and from getVersionIds across
                // all pages so far.
                progress.setSuccess(progress.getSuccess() + service.batchAddCalPerson().size());
                progress.getFailMap().putAll(service.getFailMap());
                progress.setFail(progress.getFailMap().size());
                // Example: total 3, one page with 2 added and 1 failed gives success 2, fail 1,
                // remain 0 and finish 3.
                progress.setRemain(progress.getTotal() - progress.getSuccess() - progress.getFail());
                progress.setFinish(progress.getSuccess() + progress.getFail());
                // Writing after every page lets readers of the cache see partial progress while
                // later pages are still running.
                appCache.put(progressKey, progress);
            }
            progress.setStatus(1);
        } catch (RuntimeException e) {
            // Status 2 marks failure. The exception is rethrown after the finally block saves the
            // entry, so a reader sees the failed state.
            progress.setStatus(2);
            throw e;
        } finally {
            appCache.put(progressKey, progress);
            // Runs on both paths, so the stored person count includes the pages that finished
            // before a failure.
            PayrollTaskHelper.updateCalpayrollTaskPersonCount(calTaskId);
        }
    }

    /**
     * 档案id（当前版本id）取任务期间内（历史名单取指定期间内）的有效版本，版本id保持不变；无有效版本的档案记入失败
     */
    private List<Long> getVersionIds(DynamicObject task, List<Long> ids, Map<String, Object> params,
            CalPersonAddProgressInfo progress) {
        // Ids whose row has id different from boid are already version ids and are kept as they
        // are. Only the rest, which are archive ids, are looked up for a version.
        List<Long> versionIds = new ArrayList<>(ids.size());
        Set<Long> fileIds = new HashSet<>(ids);
        for (DynamicObject file : new SWCDataServiceHelper("hsas_salaryfile").query("id,boid", new QFilter("id", "in", ids).toArray())) {
            // Example: 2004 with boid 1004 is kept directly, while 1002 with boid 1002 stays in
            // fileIds for the version lookup.
            if (file.getLong("id") != file.getLong("boid")) {
                versionIds.add(file.getLong("id"));
                fileIds.remove(file.getLong("id"));
            }
        }
        if (!fileIds.isEmpty()) {
            List<Long> fileVids;
            // A historical add takes the period from the startdate and enddate parameters and the
            // payroll group from the task. A normal add lets the helper use the task's own period.
            if (Boolean.TRUE.equals(params.get("isHis"))) {
                CalPayRollTaskVO taskVO = new CalPayRollTaskVO();
                taskVO.setPayrollgroupId(task.getLong("payrollgroup.id"));
                taskVO.setStartdate((Date) params.get("startdate"));
                taskVO.setEnddate((Date) params.get("enddate"));
                fileVids = CalPersonHelper.getSalaryFileHisByRule(fileIds, taskVO);
            } else {
                fileVids = CalPersonHelper.getSalaryFileHisByRule(task.getLong("id"), fileIds);
            }
            versionIds.addAll(fileVids);
            // Every version found removes its archive (boid) from fileIds, so what is left are the
            // archives that got no version.
            for (DynamicObject version : new SWCDataServiceHelper("hsas_salaryfile").query("boid", new QFilter("id", "in", fileVids).toArray())) {
                fileIds.remove(version.getLong("boid"));
            }
            // These archives get a fail-map entry here, before the page is added, so the per-page
            // fail count in execute includes them.
            for (Long fileId : fileIds) {
                progress.getFailMap().put(fileId, ResManager.loadKDString("无符合添加条件的档案版本。", "ExcCalPersonF7List_1",
                        "swc-hsas-formplugin"));
            }
        }
        return versionIds;
    }
}
