/*
 * Compares a payroll task's salary files with those of the previous task in the same payroll group
 * and stores the difference in the hsas app cache under the caller's progress key. The previous
 * task is the one with the latest end date before this task's start date. When there is none,
 * every current file counts as only-current.
 */
package kd.swc.hscs.business.addperson.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 核算上期对比：与同一薪资核算组中本期开始前结束的最近一个任务比较档案
 */
public class CalTaskExcService {

    public void compareCurrentPeriodDiff(Long calTaskId, String progressKey, String opType) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne(calTaskId);
        QFilter filter = new QFilter("payrollgroup", "=", task.getLong("payrollgroup.id"));
        filter.and("enddate", "<", task.getDate("startdate"));
        // Sorted by end date descending, so element 0 is the most recent earlier task.
        DynamicObject[] preTasks = taskHelper.query("id", filter.toArray(), "enddate desc");
        List<Long> currentFileIds = CalPersonHelper.getFileIdsByTask(calTaskId);
        List<Long> preFileIds = preTasks.length == 0 ? new ArrayList<>(0) : CalPersonHelper.getFileIdsByTask(preTasks[0].getLong("id"));
        // Two set differences. For example, current [1,2] and previous [2,3] give onlyPre [3] and
        // onlyCurrent [1].
        List<Long> onlyPreFileIds = new ArrayList<>(preFileIds);
        onlyPreFileIds.removeAll(currentFileIds);
        List<Long> onlyCurrentFileIds = new ArrayList<>(currentFileIds);
        onlyCurrentFileIds.removeAll(preFileIds);
        Map<String, Object> diff = new HashMap<>(4);
        // preTaskId is null when no earlier task exists; opType is passed through unchanged for
        // whoever reads the cache entry.
        diff.put("preTaskId", preTasks.length == 0 ? null : preTasks[0].getLong("id"));
        diff.put("onlyPreFileIds", onlyPreFileIds);
        diff.put("onlyCurrentFileIds", onlyCurrentFileIds);
        diff.put("opType", opType);
        SWCAppCache.get("hsas").put(progressKey, diff);
    }
}
