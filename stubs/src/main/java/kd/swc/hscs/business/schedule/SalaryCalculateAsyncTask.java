// Stand-in (to be written) for the calculation engine part SalaryCalculateAsyncTask.
package kd.swc.hscs.business.schedule;

import java.util.Map;

public class SalaryCalculateAsyncTask {

    public void execute(String traceId, Long calTaskId, Long recordId, String calType, boolean resultCheck, boolean sync, Map<Long, Map<String, Object>> responseMap, boolean flag) {
        throw new UnsupportedOperationException("not written yet");
    }
}
