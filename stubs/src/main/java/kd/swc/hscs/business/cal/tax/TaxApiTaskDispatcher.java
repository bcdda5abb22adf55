// Stand-in for the client of the tax authority's interface, a server not to be had: sending a tax
// task marks it sent with an accept id made here, and a callback query answers from the stored task.
package kd.swc.hscs.business.cal.tax;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class TaxApiTaskDispatcher {

    private static final TaxApiTaskDispatcher INSTANCE = new TaxApiTaskDispatcher();

    public static TaxApiTaskDispatcher getInstance() {
        return INSTANCE;
    }

    /** Sends the pending tasks of the tax unit; returns how many were sent. */
    public synchronized int dispatch(long taxUnitId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxapitask");
        QFilter filter = new QFilter("taxunit", "=", taxUnitId);
        filter.and("status", "=", "0");
        DynamicObject[] tasks = helper.query("id,status,acceptid", filter.toArray());
        for (DynamicObject task : tasks) {
            task.set("status", "1");
            task.set("acceptid", UUID.randomUUID().toString());
            helper.saveOne(task);
        }
        return tasks.length;
    }

    public Map<String, Object> callBackQueryByAcceptId(String taskId, String acceptId) {
        QFilter filter = new QFilter("id", "=", taskId);
        filter.and("acceptid", "=", acceptId);
        DynamicObject task = new SWCDataServiceHelper("hsas_taxapitask").queryOne("id,status,acceptid", filter.toArray());
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", task != null);
        if (task == null) {
            result.put("message", "No tax task " + taskId + " with accept id " + acceptId + ".");
        } else {
            result.put("status", task.getString("status"));
            result.put("acceptId", task.getString("acceptid"));
        }
        return result;
    }
}
