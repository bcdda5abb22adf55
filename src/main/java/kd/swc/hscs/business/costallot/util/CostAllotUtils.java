package kd.swc.hscs.business.costallot.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CostAllotUtils {

    public static void sendBatchCostAllotMessage(Long calTaskId, Long costAllotId, Long hrOrgId, Long recordId, String strategy, DynamicObject costAdapter, List<Long> calPersonIds, int total, List<Long> salaryFileIds, String batchId) {
        throw new UnsupportedOperationException("not written yet");
    }
}
