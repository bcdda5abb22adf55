/*
 * Applies one attendance integration batch to calculation persons. integrate walks the batch's
 * entry rows and, for each entry's salary file, finds the person in the batch's task. It writes
 * the entry's value under its item code into that person's itemvalues and saves the person.
 * Entries with no matching person count as failures. The batch is then set to status "1" with the
 * integrator, the time and both counts, which together always add up to the number of entries.
 */
package kd.swc.hscs.business.attintegrate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 考勤数据集成：将考勤批次中的项目值写入任务中对应档案的核算人员
 */
public class AttIntegrateService {

    private final Long batchLogId;

    private final Long creatorId;

    public AttIntegrateService(Long batchLogId, Long creatorId) {
        this.batchLogId = batchLogId;
        this.creatorId = creatorId;
    }

    public void integrate() {
        SWCDataServiceHelper batchHelper = new SWCDataServiceHelper("hsas_attintegratebatch");
        DynamicObject batch = batchHelper.queryOne(batchLogId);
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        long successCount = 0L;
        long failCount = 0L;
        for (DynamicObject entry : batch.getDynamicObjectCollection("entryentity")) {
            QFilter filter = new QFilter("caltask", "=", batch.getLong("caltask.id"));
            filter.and("salaryfile", "=", entry.getLong("salaryfile.id"));
            // Each entry queries the person afresh, so several entries for the same file each add
            // their own item to values already saved.
            DynamicObject person = personHelper.queryOne("id,itemvalues", filter.toArray());
            if (person == null) {
                failCount++;
                continue;
            }
            DynamicObject itemValues = person.getDynamicObject("itemvalues");
            // A person without itemvalues gets a new object before the value is written.
            if (itemValues == null) {
                itemValues = new DynamicObject();
                person.set("itemvalues", itemValues);
            }
            itemValues.set(entry.getString("itemcode"), entry.get("value"));
            personHelper.saveOne(person);
            successCount++;
        }
        // The batch is marked integrated even when every entry failed.
        batch.set("status", "1");
        batch.set("integrator", creatorId);
        batch.set("integratetime", new Date());
        batch.set("successcount", successCount);
        batch.set("failcount", failCount);
        batchHelper.saveOne(batch);
    }
}
