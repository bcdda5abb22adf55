package kd.swc.hscs.business.cal.service;

import java.util.Map;

import kd.swc.hsbp.common.cache.ISWCAppCache;

public class CalService {

    public CalService(String calTaskId, String recordId, String batchId, boolean flag, Map<String, Object> extParam) {
    }

    public void handleCheckErrorData(Map<Long, String> errorMap, ISWCAppCache appCache, String calType, Map<String, Object> extParam, boolean flag) {
        throw new UnsupportedOperationException("not written yet");
    }
}
