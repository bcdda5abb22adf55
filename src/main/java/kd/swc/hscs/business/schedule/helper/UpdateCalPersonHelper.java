package kd.swc.hscs.business.schedule.helper;

import java.util.List;
import java.util.Map;

public class UpdateCalPersonHelper {

    public static Map<String, Object> getRefreshIdMap(Long calTaskId, List<Long> addFileIdList, List<Long> updateFileIdList, List<Long> delFileIdList) {
        throw new UnsupportedOperationException("not written yet");
    }
}
