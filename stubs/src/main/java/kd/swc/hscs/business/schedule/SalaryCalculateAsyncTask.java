// Stand-in for the calculation engine's salary calculation: marks each person of the task calculated
// with the record, or failed when its archive version is not in the store. It computes no amounts.
package kd.swc.hscs.business.schedule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SalaryCalculateAsyncTask {

    public void execute(String traceId, Long calTaskId, Long recordId, String calType, boolean resultCheck, boolean sync,
            Map<Long, Map<String, Object>> responseMap, boolean flag) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        for (DynamicObject person : personHelper.query("", new QFilter("caltask", "=", calTaskId).toArray())) {
            boolean found = fileHelper.queryOne(person.getLong("salaryfilev.id")) != null;
            person.set("calstatus", found ? "2" : "3");
            person.set("calrecord", recordId);
            person.set("errormsg", found ? null : "档案版本不存在。");
            personHelper.saveOne(person);
            if (sync) {
                Map<String, Object> result = new HashMap<>(4);
                result.put("calPersonId", person.getLong("id"));
                result.put("calStatus", person.getString("calstatus"));
                result.put("message", person.getString("errormsg"));
                responseMap.put(person.getLong("id"), result);
            }
        }
    }
}
