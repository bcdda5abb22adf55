/*
 * Processes one detail batch. For each person in the batch it deletes the person's existing
 * pcs_allotdetail rows in the task, saves one detail for each enabled pcs_costsetuprst row of the
 * person's salary file, and marks the person allotstatus "B" when at least one detail was saved. A
 * counter in the pcs app cache, keyed by allot task and batch id, grows by the batch size; once it
 * reaches the message's total, the pcs_allottask is set to status "1".
 */
package kd.swc.hscs.business.mq;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 分摊明细批次消息的消费者：每个核算人员按其档案的每条分摊结构生成分摊明细，达到批次总数后成本分摊任务置为已完成
 */
public class BatchCostAllotConsumer {

    public void onMessage(Map<String, Object> message) {
        Long calTaskId = (Long) message.get("calTaskId");
        Long costAllotId = (Long) message.get("costAllotId");
        List<Long> calPersonIds = (List<Long>) message.get("calPersonIds");
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        // A class-wide lock makes concurrent batches in the same process run one at a time, which
        // also keeps the counter's read, add and put together.
        synchronized (BatchCostAllotConsumer.class) {
            for (DynamicObject person : personHelper.query("id,salaryfile,allotstatus", new QFilter("id", "in", calPersonIds).toArray())) {
                // 生成策略3不重复生成已生成分摊明细的核算人员
                if ("3".equals(message.get("strategy")) && "B".equals(person.getString("allotstatus"))) {
                    continue;
                }
                QFilter setUpFilter = new QFilter("caltask", "=", calTaskId);
                setUpFilter.and("salaryfile", "=", person.getLong("salaryfile.id"));
                setUpFilter.and("enable", "=", "1");
                QFilter oldFilter = new QFilter("caltask", "=", calTaskId);
                oldFilter.and("calperson", "=", person.getLong("id"));
                // Old details are removed before new ones are built. A person whose file has no
                // enabled setup ends with no details, and allotstatus stays unchanged.
                detailHelper.deleteByFilter(oldFilter.toArray());
                boolean allotted = false;
                for (DynamicObject setUp : new SWCDataServiceHelper("pcs_costsetuprst").query("id", setUpFilter.toArray())) {
                    DynamicObject detail = detailHelper.generateEmptyDynamicObject();
                    detail.set("caltask", calTaskId);
                    detail.set("allottask", costAllotId);
                    detail.set("calperson", person.getLong("id"));
                    detail.set("salaryfile", person.getLong("salaryfile.id"));
                    detail.set("costsetup", setUp.getLong("id"));
                    detail.set("costrecord", message.get("recordId"));
                    detail.set("hrorg", message.get("hrOrgId"));
                    detail.set("batchid", message.get("batchId"));
                    detailHelper.saveOne(detail);
                    allotted = true;
                }
                if (allotted) {
                    person.set("allotstatus", "B");
                    personHelper.saveOne(person);
                }
            }
            ISWCAppCache appCache = SWCAppCache.get("pcs");
            String key = "cache_costallot_key_" + costAllotId + "_" + message.get("batchId");
            Integer done = appCache.get(key, Integer.class);
            // The counter adds the size of the id list, not the number of persons found, so
            // missing ids count too. For example, total 250 with batches of 100, 100 and 50 gives
            // 100, 200 and 250, and the third batch completes the task.
            done = (done == null ? 0 : done) + calPersonIds.size();
            appCache.put(key, done);
            if (done >= (Integer) message.get("total")) {
                SWCDataServiceHelper allotTaskHelper = new SWCDataServiceHelper("pcs_allottask");
                DynamicObject allotTask = allotTaskHelper.queryOne(costAllotId);
                allotTask.set("costtaskstatus", "1");
                allotTaskHelper.saveOne(allotTask);
            }
        }
    }
}
