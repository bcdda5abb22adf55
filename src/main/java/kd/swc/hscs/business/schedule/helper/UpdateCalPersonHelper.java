package kd.swc.hscs.business.schedule.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 更新核算名单的参数：待添加的档案、待更新与待删除的核算人员
 */
public class UpdateCalPersonHelper {

    public static Map<String, Object> getRefreshIdMap(Long calTaskId, List<Long> addFileIdList, List<Long> updateFileIdList, List<Long> delFileIdList) {
        Map<String, Object> refreshIdMap = new HashMap<>(4);
        List<Long> addFileIds = addFileIdList == null ? new ArrayList<>(0) : new ArrayList<>(addFileIdList);
        addFileIds.removeAll(CalPersonHelper.getFileIdsByTask(calTaskId));
        refreshIdMap.put("addFileIdList", addFileIds);
        refreshIdMap.put("updatePersonIdList", getPersonIds(calTaskId, updateFileIdList));
        refreshIdMap.put("delPersonIdList", getPersonIds(calTaskId, delFileIdList));
        return refreshIdMap;
    }

    private static List<Long> getPersonIds(Long calTaskId, List<Long> fileIds) {
        List<Long> personIds = new ArrayList<>(10);
        if (fileIds == null || fileIds.isEmpty()) {
            return personIds;
        }
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and("salaryfile", "in", fileIds);
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").query("id", filter.toArray())) {
            personIds.add(person.getLong("id"));
        }
        return personIds;
    }
}
