package kd.swc.hscs.business.schedule;

import java.util.List;
import java.util.Map;

public class CancelCalAsyncTask {

    public void execute(Map<String, Object> params) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List<Map<String, Object>> syncCancelCal(Long calTaskId, Long calRecordId, List<Long> calPersonIdList, String cancelType) {
        throw new UnsupportedOperationException("not written yet");
    }
}
