/*
 * Returns the item values of calculated persons for tax push. getTaxSourceItemResultValue keeps
 * only requested persons of the configured task and record whose status is "2". It builds one
 * entry per person with the id and an item value map, and reports every requested id not found;
 * success is true only when all ids were found.
 */
package kd.swc.hscs.business.cal.tax.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 税金推送：提供已计算核算人员的计税来源项目值
 */
public class TaxDataPushService {

    private final Long calTaskId;

    private final Long recordId;

    public TaxDataPushService(Long calTaskId, Long recordId, Long batchId, boolean flag, Map<String, Object> extParam) {
        this.calTaskId = calTaskId;
        this.recordId = recordId;
    }

    /**
     * @return success，data（每个核算人员的id及项目值），有不符合条件的人员时success为false并给出message
     */
    public Map<String, Object> getTaxSourceItemResultValue(List<Long> calPersonIds) {
        QFilter filter = new QFilter("id", "in", calPersonIds);
        filter.and("caltask", "=", calTaskId);
        filter.and("calrecord", "=", recordId);
        // Only status "2" qualifies, so persons in any other state, such as "0" or "3", are
        // reported as not found.
        filter.and("calstatus", "=", "2");
        List<Map<String, Object>> data = new ArrayList<>(calPersonIds.size());
        List<Long> foundIds = new ArrayList<>(calPersonIds.size());
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").query("id,itemvalues", filter.toArray())) {
            Map<String, Object> personData = new HashMap<>(2);
            personData.put("calPersonId", person.getLong("id"));
            DynamicObject itemValues = person.getDynamicObject("itemvalues");
            // An empty map stands in when itemvalues is absent, so every entry carries a map.
            personData.put("itemValues", itemValues == null ? new HashMap<>(0) : itemValues.getValues());
            data.add(personData);
            foundIds.add(person.getLong("id"));
        }
        // Requested ids missing from the query result. For example, requesting [1,2,3] and finding
        // [1,3] gives notFound [2], success false, and two data entries.
        List<Long> notFoundIds = calPersonIds.stream().filter(id -> !foundIds.contains(id)).collect(Collectors.toList());
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", notFoundIds.isEmpty());
        result.put("data", data);
        if (!notFoundIds.isEmpty()) {
            // The missing id list fills the {0} placeholder of the message.
            result.put("message", ResManager.loadKDString("核算人员不存在或未计算：{0}", "TaxDataPushService_0",
                    "swc-hscs-business", notFoundIds.toString()));
        }
        return result;
    }
}
