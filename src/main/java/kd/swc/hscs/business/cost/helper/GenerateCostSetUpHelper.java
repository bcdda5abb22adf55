/*
 * Prepares a cost setup run. getSetUpCommonInfo gathers the ids, the strategy, the task's payroll
 * date and the HR org into a SetUpCommonInfo. saveCostAllocationInfo keeps one pcs_costallocation
 * row per task, in status "2", holding the expected count that BatchCostSetUpConsumer compares
 * against. queryCalPersonIdsByCalTaskId lists the task's persons and their salary files.
 */
package kd.swc.hscs.business.cost.helper;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;

/**
 * 生成分摊结构的辅助方法
 */
public class GenerateCostSetUpHelper {

    public static SetUpCommonInfo getSetUpCommonInfo(Long costAllocationId, Long recordId, Long costAdapterId, Long calTaskId, String strategy) {
        DynamicObject calTask = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        SetUpCommonInfo setUpCommonInfo = new SetUpCommonInfo();
        setUpCommonInfo.setCostAllocationId(costAllocationId);
        setUpCommonInfo.setRecordId(recordId);
        setUpCommonInfo.setCostAdapterId(costAdapterId);
        setUpCommonInfo.setCalTaskId(calTaskId);
        setUpCommonInfo.setStrategy(strategy);
        // The belong period is the task's payrolldate.
        setUpCommonInfo.setBelongPeriod(calTask.getDate("payrolldate"));
        // The HR org is resolved from the task's payroll group version through CostHelper.
        setUpCommonInfo.setHrOrgId(CostHelper.getOrgIdByPayrollGroupVId(calTask.getLong("payrollgroupv.id")));
        return setUpCommonInfo;
    }

    /**
     * 保存分摊结构计算任务，状态为计算中；每个核算任务只有一条，已存在时沿用
     *
     * @return 分摊结构计算任务id
     */
    public static Long saveCostAllocationInfo(String calTaskId, String costAdapterId, int count) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costallocation");
        // An existing row for the task is reused and overwritten, including createtime and count,
        // so a rerun resets it to in progress rather than adding a second row.
        DynamicObject costAllocation = helper.queryOne("id", new QFilter[]{new QFilter("caltask", "=", Long.valueOf(calTaskId))});
        if (costAllocation == null) {
            costAllocation = helper.generateEmptyDynamicObject();
        }
        costAllocation.set("caltask", Long.valueOf(calTaskId));
        costAllocation.set("costadaption", Long.valueOf(costAdapterId));
        // BatchCostSetUpConsumer sets this row done once the setup rows of the current record
        // reach this count.
        costAllocation.set("count", (long) count);
        costAllocation.set("costtaskstatus", "2");
        costAllocation.set("createtime", new Date());
        return helper.saveOne(costAllocation).getLong("id");
    }

    /**
     * 核算任务下的核算人员，传入档案时仅取这些档案的人员
     */
    public static DynamicObject[] queryCalPersonIdsByCalTaskId(Long calTaskId, List<Long> salaryFileIds, String checkPerm) {
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        // A null or empty file list returns every person of the task.
        if (salaryFileIds != null && !salaryFileIds.isEmpty()) {
            filter.and("salaryfile", "in", salaryFileIds);
        }
        return new SWCDataServiceHelper("hsas_calperson").query("id,salaryfile.id", filter.toArray());
    }
}
