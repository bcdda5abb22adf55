// Stand-in (to be written) for the calculation engine part AnalogCalService.
package kd.swc.hscs.business.cal.service;

import java.util.Map;

public class AnalogCalService {

    public Map<String, Object> analogCal(Map<String, Object> requestMap) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map<String, Object> fetchItemData(Long calTaskId, Long calPersonId, Long formulaId, Map<String, Object> spItemDataMap) {
        throw new UnsupportedOperationException("not written yet");
    }
}
