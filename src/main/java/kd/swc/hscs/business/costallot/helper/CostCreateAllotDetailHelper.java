/*
 * Helpers for starting a cost allocation detail run. They save a pcs_costrecord row with the
 * current user and time, and find the approved cost adaptation for the task's payroll group
 * version. They also list the task's persons through GenerateCostSetUpHelper and save a new
 * pcs_allottask row in status "2", which BatchCostAllotConsumer later sets to "1".
 */
package kd.swc.hscs.business.costallot.helper;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper;

/**
 * 生成分摊明细的辅助方法
 */
public class CostCreateAllotDetailHelper {

    /**
     * 保存成本分摊记录
     *
     * @param type 0：分摊结构，1：分摊明细
     * @return 记录id
     */
    public static Long saveCostRecordInfo(int count, String calTaskId, String type) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costrecord");
        // Every call saves a new record row; nothing is reused.
        DynamicObject record = helper.generateEmptyDynamicObject();
        record.set("caltask", Long.valueOf(calTaskId));
        record.set("count", (long) count);
        record.set("type", type);
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("createtime", new Date());
        return helper.saveOne(record).getLong("id");
    }

    /**
     * 核算任务的薪资核算组版本对应的已审核人力成本维度方案，没有时为null
     */
    public static DynamicObject queryCostAdapterIdByCalTaskId(Long calTaskId) {
        DynamicObject calTask = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        // Matches maps whose object type is payroll group, whose source is the task's payroll
        // group version id, and whose status is "C".
        DynamicObject[] costAdaptionMaps = new SWCDataServiceHelper("pcs_costadaptionmap").query("costadaption",
                new QFilter[]{new QFilter("mapobj", "=", SWCCostConstants.MAPOBJ_PAYROLLGROUP),
                        new QFilter("source", "=", calTask.getLong("payrollgroupv.id")),
                        new QFilter("status", "=", "C")});
        // When several maps match, the first in query order is used. The method returns the
        // costadaption object itself, not its id.
        return costAdaptionMaps.length == 0 ? null : costAdaptionMaps[0].getDynamicObject("costadaption");
    }

    public static DynamicObject[] queryCalPersonIdsByCalTaskId(Long calTaskId, List<Long> salaryFileIds, String queryType,
            String checkPerm, String appId) {
        // The result is the same as GenerateCostSetUpHelper.queryCalPersonIdsByCalTaskId for the
        // same task, files and checkPerm.
        return GenerateCostSetUpHelper.queryCalPersonIdsByCalTaskId(calTaskId, salaryFileIds, checkPerm);
    }

    /**
     * 保存成本分摊任务，状态为计算中
     */
    public static DynamicObject saveCostAllocationData(Long calTaskId, Long costAdapterId) {
        DynamicObject calTask = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allottask");
        // Every call creates another allot task row; unlike saveCostAllocationInfo, nothing here
        // looks up an existing row.
        DynamicObject allotTask = helper.generateEmptyDynamicObject();
        allotTask.set("caltask", calTaskId);
        allotTask.set("costadaption", costAdapterId);
        allotTask.set("hrorg", CostHelper.getOrgIdByPayrollGroupVId(calTask.getLong("payrollgroupv.id")));
        allotTask.set("costtaskstatus", "2");
        allotTask.set("createtime", new Date());
        return helper.saveOne(allotTask);
    }
}
