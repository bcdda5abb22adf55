/*
 * Cancels the calculation of accounting persons in a task. Each person whose calstatus is not "0"
 * is reset to "0" with calrecord and errormsg cleared, and a success entry is returned. A person
 * already at "0" is left unchanged and reported with a message. execute unpacks a parameter map
 * for the same work and only logs the result list.
 */
package kd.swc.hscs.business.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 撤销计算：核算人员恢复为未计算，未计算的人员保持不变并记为失败
 */
public class CancelCalAsyncTask {

    private static final Log log = LogFactory.getLog(CancelCalAsyncTask.class);

    /**
     * Expects calTaskId, calRecordId, calPersonIdList and cancelType in the map. A missing key
     * gives null, which the list check in syncCancelCal treats as "all persons of the record".
     */
    public void execute(Map<String, Object> params) {
        List<Map<String, Object>> results = syncCancelCal((Long) params.get("calTaskId"), (Long) params.get("calRecordId"),
                (List<Long>) params.get("calPersonIdList"), (String) params.get("cancelType"));
        log.info("cancel cal end, results={}", results);
    }

    /**
     * @param calPersonIdList 为空时撤销该计算记录的全部人员
     * @return 每个人员的撤销结果
     */
    public List<Map<String, Object>> syncCancelCal(Long calTaskId, Long calRecordId, List<Long> calPersonIdList, String cancelType) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        // Either the record filter or the id filter is used, never both, so an explicit id list
        // can include persons from other records of the same task.
        if (calPersonIdList == null || calPersonIdList.isEmpty()) {
            filter.and("calrecord", "=", calRecordId);
        } else {
            filter.and("id", "in", calPersonIdList);
        }
        // calstatus is the only field checked. Any value other than "0" counts as calculated,
        // including states that are not finished.
        DynamicObject[] persons = personHelper.query("id,calstatus,calrecord", filter.toArray());
        List<Map<String, Object>> results = new ArrayList<>(persons.length);
        for (DynamicObject person : persons) {
            boolean calculated = !"0".equals(person.getString("calstatus"));
            if (calculated) {
                person.set("calstatus", "0");
                // Clearing the record link means a later call filtered by this calRecordId no
                // longer finds the person.
                person.set("calrecord", null);
                person.set("errormsg", null);
                // Persons are saved one by one, so persons saved before a failure stay cancelled.
                personHelper.saveOne(person);
            }
            Map<String, Object> result = new HashMap<>(4);
            result.put("calPersonId", person.getLong("id"));
            // Example: persons A with calstatus "2" and B with "0" give A success true with no
            // message and B success false with the "not calculated" message.
            result.put("success", calculated);
            result.put("message", calculated ? null : ResManager.loadKDString("核算人员未计算，无需撤销。",
                    "CancelCalAsyncTask_0", "swc-hscs-business"));
            results.add(result);
        }
        return results;
    }
}
