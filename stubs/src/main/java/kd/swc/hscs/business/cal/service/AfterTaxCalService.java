// Stand-in (to be written) for the calculation engine part AfterTaxCalService.
package kd.swc.hscs.business.cal.service;

import java.util.List;
import java.util.Map;

public class AfterTaxCalService {

    public void autoAfterTaxCal(Long calTaskId, Long calRecordId, Long calBatchId, List<Long> calPersonIdList, boolean resultCheck, boolean sync, Map<Long, Map<String, Object>> responseMap) {
        throw new UnsupportedOperationException("not written yet");
    }
}
