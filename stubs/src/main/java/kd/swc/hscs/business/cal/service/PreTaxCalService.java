// Stand-in (to be written) for the calculation engine part PreTaxCalService.
package kd.swc.hscs.business.cal.service;

import java.util.List;
import java.util.Map;

public class PreTaxCalService {

    public List<Map<String, Object>> salaryCal(Long calTaskId, List<Long> calPersonIdList, String calType) {
        throw new UnsupportedOperationException("not written yet");
    }
}
