// Stand-in for the calculation engine's pre-tax calculation: marks the given persons of the task
// pre-tax calculated and reports an id that is not on the task. It computes no amounts.
package kd.swc.hscs.business.cal.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PreTaxCalService {

    public List<Map<String, Object>> salaryCal(Long calTaskId, List<Long> calPersonIdList, String calType) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        List<Map<String, Object>> results = new ArrayList<>(calPersonIdList.size());
        for (Long calPersonId : calPersonIdList) {
            QFilter filter = new QFilter("id", "=", calPersonId);
            filter.and("caltask", "=", calTaskId);
            DynamicObject person = personHelper.queryOne("", filter.toArray());
            Map<String, Object> result = new HashMap<>(4);
            result.put("calPersonId", calPersonId);
            result.put("success", person != null);
            result.put("message", person == null ? "核算人员不在该核算任务中。" : null);
            if (person != null) {
                person.set("calstatus", "1");
                person.set("errormsg", null);
                personHelper.saveOne(person);
            }
            results.add(result);
        }
        return results;
    }
}
