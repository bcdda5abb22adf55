/*
 * Marks calculation failures for one task. The constructor parses the task id string.
 * handleCheckErrorData sets status "3" and the error message on each listed person that belongs to
 * the task, then merges those persons into the errormsg map held in the given app cache; the map's
 * size becomes failcount.
 */
package kd.swc.hscs.business.cal.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;

/**
 * 计算服务：处理计算失败的数据
 */
public class CalService {

    private final Long calTaskId;

    public CalService(String calTaskId, String recordId, String batchId, boolean flag, Map<String, Object> extParam) {
        // Long.valueOf throws NumberFormatException for a non-numeric id.
        this.calTaskId = Long.valueOf(calTaskId);
    }

    /**
     * 将错误数据中的核算人员置为计算失败，并在计算记录缓存中累计失败人数与错误信息
     *
     * @param errorMap key为核算人员id，value为错误信息
     */
    public void handleCheckErrorData(Map<Long, String> errorMap, ISWCAppCache appCache, String calType,
            Map<String, Object> extParam, boolean flag) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        // Ids that do not belong to this task are skipped and never reach the cache.
        filter.and("id", "in", errorMap.keySet());
        Map<Long, String> errorMsgMap = appCache.get("errormsg", Map.class);
        // An existing cached map is reused, so failures add up across calls and failcount counts
        // distinct persons. For example, 3 cached failures plus 2 new ones, one of them already
        // cached, give 4.
        errorMsgMap = errorMsgMap == null ? new HashMap<>(errorMap.size()) : errorMsgMap;
        for (DynamicObject person : personHelper.query("id", filter.toArray())) {
            person.set("calstatus", "3");
            person.set("errormsg", errorMap.get(person.getLong("id")));
            personHelper.saveOne(person);
            errorMsgMap.put(person.getLong("id"), errorMap.get(person.getLong("id")));
        }
        appCache.put("errormsg", errorMsgMap);
        appCache.put("failcount", errorMsgMap.size());
    }
}
