// Stand-in for the calculation engine's after-tax calculation: moves the given persons that are
// pre-tax calculated to calculated with the record, and logs the others. It computes no amounts.
package kd.swc.hscs.business.cal.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class AfterTaxCalService {

    private static final Log log = LogFactory.getLog(AfterTaxCalService.class);

    public void autoAfterTaxCal(Long calTaskId, Long calRecordId, Long calBatchId, List<Long> calPersonIdList,
            boolean resultCheck, boolean sync, Map<Long, Map<String, Object>> responseMap) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and("id", "in", calPersonIdList);
        for (DynamicObject person : personHelper.query("", filter.toArray())) {
            if (!"1".equals(person.getString("calstatus"))) {
                log.info("afterTaxCal skips calPersonId={}, calstatus={}", person.getLong("id"), person.getString("calstatus"));
                continue;
            }
            person.set("calstatus", "2");
            person.set("calrecord", calRecordId);
            personHelper.saveOne(person);
        }
    }
}
