package kd.swc.hscs.business.cal.tax.service;

import java.util.List;
import java.util.Map;

public class TaxDataPushService {

    public TaxDataPushService(Long calTaskId, Long recordId, Long batchId, boolean flag, Map<String, Object> extParam) {
    }

    public Map<String, Object> getTaxSourceItemResultValue(List<Long> calPersonIds) {
        throw new UnsupportedOperationException("not written yet");
    }
}
