/*
 * Builds the parameter map for RefreshCalPersonTask from three archive id lists. Archives already
 * in the task are dropped from the add list, and the update and delete lists are turned into the
 * task's accounting person ids.
 */
package kd.swc.hscs.business.schedule.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hscs.business.addperson.helper.AddCalPersonHelper;

/**
 * 更新核算名单的参数：待添加的档案、待更新与待删除的核算人员
 */
public class UpdateCalPersonHelper {

    public static Map<String, Object> getRefreshIdMap(Long calTaskId, List<Long> addFileIdList, List<Long> updateFileIdList, List<Long> delFileIdList) {
        Map<String, Object> refreshIdMap = new HashMap<>(4);
        // A null add list becomes an empty one. A copy is taken so that removeAll does not change
        // the caller's list.
        List<Long> addFileIds = addFileIdList == null ? new ArrayList<>(0) : new ArrayList<>(addFileIdList);
        // Example: adding [1001, 1004] to a task that already holds 1001 leaves [1004].
        addFileIds.removeAll(CalPersonHelper.getFileIdsByTask(calTaskId));
        refreshIdMap.put("addFileIdList", addFileIds);
        // The update and delete lists are passed to the helper as given, including null.
        refreshIdMap.put("updatePersonIdList", AddCalPersonHelper.getCalPersonIds(calTaskId, updateFileIdList));
        refreshIdMap.put("delPersonIdList", AddCalPersonHelper.getCalPersonIds(calTaskId, delFileIdList));
        return refreshIdMap;
    }
}
