/*
 * Processes one cost setup batch. For each salary file it deletes the task's existing
 * pcs_costsetuprst rows for that file and saves a fresh enabled row filled from the shared
 * SetUpCommonInfo. Completion is checked by counting rows that carry this record id and comparing
 * the count with the pcs_costallocation count. When the count is reached, the allocation is set to
 * status "1", and so is the task's cached CostAllocationProgressInfo when present. A class-wide
 * lock makes batches in the same process run one at a time.
 */
package kd.swc.hscs.business.mq;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;

/**
 * 分摊结构批次消息的消费者：每个档案生成一条分摊结构，本次记录的全部档案完成后分摊结构计算任务置为已完成
 */
public class BatchCostSetUpConsumer {

    public void onMessage(Map<String, Object> params) {
        List<Long> salaryFileIds = (List<Long>) params.get("costbatchlist");
        SetUpCommonInfo info = (SetUpCommonInfo) params.get("setupcommoninfo");
        SWCDataServiceHelper setUpHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        synchronized (BatchCostSetUpConsumer.class) {
            for (Long salaryFileId : salaryFileIds) {
                QFilter filter = new QFilter("caltask", "=", info.getCalTaskId());
                filter.and("salaryfile", "=", salaryFileId);
                // Deleting before inserting keeps one row per task and file, so a rerun replaces
                // rows saved under an earlier record.
                setUpHelper.deleteByFilter(filter.toArray());
                DynamicObject setUp = setUpHelper.generateEmptyDynamicObject();
                setUp.set("caltask", info.getCalTaskId());
                setUp.set("salaryfile", salaryFileId);
                setUp.set("costallocation", info.getCostAllocationId());
                setUp.set("costadaption", info.getCostAdapterId());
                setUp.set("costrecord", info.getRecordId());
                setUp.set("belongperiod", info.getBelongPeriod());
                setUp.set("hrorg", info.getHrOrgId());
                setUp.set("enable", "1");
                setUpHelper.saveOne(setUp);
            }
            SWCDataServiceHelper allocationHelper = new SWCDataServiceHelper("pcs_costallocation");
            DynamicObject costAllocation = allocationHelper.queryOne(info.getCostAllocationId());
            // The count is by record, not by batch, so the order in which batches finish does not
            // matter. For example, a count of 300 in batches of 100 completes on whichever batch
            // brings the total to 300.
            int done = setUpHelper.count(new QFilter("costrecord", "=", info.getRecordId()).toArray());
            // If the allocation row is missing, nothing is marked complete.
            if (costAllocation != null && done >= costAllocation.getInt("count")) {
                costAllocation.set("costtaskstatus", "1");
                allocationHelper.saveOne(costAllocation);
                ISWCAppCache appCache = SWCAppCache.get("pcs");
                String key = String.format(Locale.ROOT, "cache_costallocation_key_%s", info.getCalTaskId());
                CostAllocationProgressInfo progress = appCache.get(key, CostAllocationProgressInfo.class);
                // The cached progress is updated only when an entry already exists for the task.
                if (progress != null) {
                    progress.setStatus(1);
                    appCache.put(key, progress);
                }
            }
        }
    }
}
