// Stand-in for the payroll base library's calculation person helper: task locks, progress keys and
// the archive queries, decided from the store.
package kd.swc.hsbp.business.calperson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;

public class CalPersonHelper {

    /** Task id to the operation key of the lock it holds. */
    private static final Map<Long, String> LOCKS = new ConcurrentHashMap<>();

    /** Null when the lock is taken, or a message when the task already holds one. */
    public static String tryLock(Long calTaskId, CalPersonLockEnum lock) {
        String held = LOCKS.putIfAbsent(calTaskId, lock.getOperationKey());
        return held == null ? null : ResManager.loadKDString("核算任务正在执行“{0}”，请稍后再试。",
                "CalPersonHelper_0", "swc-hsbp-business", held);
    }

    public static void releaseLock(Long calTaskId, String operationKey) {
        LOCKS.remove(calTaskId, operationKey);
    }

    public static String getAddPersonProgresKey(Long calTaskId) {
        return "addcalperson_progress_" + calTaskId;
    }

    public static String getRefreshPersonProgresKey(Long calTaskId) {
        return "refreshcalperson_progress_" + calTaskId;
    }

    public static List<Long> getFileIdsByTask(Long calTaskId) {
        return getFileIdsByTask(calTaskId, null);
    }

    /** The archive ids of the task's persons, limited to the given ids when there are any. */
    public static List<Long> getFileIdsByTask(Long calTaskId, List<Long> limitTo) {
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        if (limitTo != null && !limitTo.isEmpty()) {
            filter.and("salaryfile", "in", limitTo);
        }
        List<Long> fileIds = new ArrayList<>();
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").query("salaryfile", filter.toArray())) {
            if (!fileIds.contains(person.getLong("salaryfile.id"))) {
                fileIds.add(person.getLong("salaryfile.id"));
            }
        }
        return fileIds;
    }

    public static List<Long> getCouldAddPersonList(Long calTaskId) {
        return getCouldAddPersonList(calTaskId, null);
    }

    /** Current, audited archives of the task's payroll group that the task does not hold yet. */
    public static List<Long> getCouldAddPersonList(Long calTaskId, Long trackerId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        QFilter filter = new QFilter("payrollgroup", "=", task.getLong("payrollgroup.id"));
        BaseDataHisHelper.addHisCurrFilter(filter);
        filter.and("status", "=", "C");
        filter.and("boid", "not in", getFileIdsByTask(calTaskId));
        List<Long> fileIds = new ArrayList<>();
        for (DynamicObject file : new SWCDataServiceHelper("hsas_salaryfile").query("boid", filter.toArray(), "boid")) {
            fileIds.add(file.getLong("boid"));
        }
        return fileIds;
    }

    public static List<Long> getSalaryFileHisByRule(Long calTaskId, Set<Long> fileIds) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        return getSalaryFileHisByRule(fileIds, task.getLong("payrollgroup.id"), task.getDate("startdate"),
                task.getDate("enddate"));
    }

    public static List<Long> getSalaryFileHisByRule(Set<Long> fileIds, CalPayRollTaskVO taskVO) {
        return getSalaryFileHisByRule(fileIds, taskVO.getPayrollgroupId(), taskVO.getStartdate(), taskVO.getEnddate());
    }

    /**
     * For each audited archive, the id of its valid history version in the payroll group whose span
     * meets the date range; the latest-starting one where several do.
     */
    private static List<Long> getSalaryFileHisByRule(Collection<Long> fileIds, long payrollGroupId, Date startDate,
            Date endDate) {
        QFilter filter = new QFilter("boid", "in", fileIds);
        BaseDataHisHelper.addHisVerFilter(filter);
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        filter.and("payrollgroup", "=", payrollGroupId);
        filter.and("salaryfile.status", "=", "C");
        filter.and("bsed", "<=", endDate);
        filter.and(new QFilter("bsled", ">=", startDate).or(QFilter.isNull("bsled")));
        Map<Long, Long> versions = new LinkedHashMap<>();
        for (DynamicObject file : new SWCDataServiceHelper("hsas_salaryfile").query("id,boid", filter.toArray(),
                "boid asc,bsed desc")) {
            versions.putIfAbsent(file.getLong("boid"), file.getLong("id"));
        }
        return new ArrayList<>(versions.values());
    }
}
