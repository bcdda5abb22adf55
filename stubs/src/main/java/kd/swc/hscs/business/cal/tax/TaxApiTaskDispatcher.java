// Stand-in (to be written) for the calculation engine part TaxApiTaskDispatcher.
package kd.swc.hscs.business.cal.tax;

import java.util.Map;

public class TaxApiTaskDispatcher {

    public static TaxApiTaskDispatcher getInstance() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int dispatch(long taxUnitId) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map<String, Object> callBackQueryByAcceptId(String taskId, String acceptId) {
        throw new UnsupportedOperationException("not written yet");
    }
}
