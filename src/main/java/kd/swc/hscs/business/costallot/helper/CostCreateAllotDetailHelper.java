package kd.swc.hscs.business.costallot.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CostCreateAllotDetailHelper {

    public static Long saveCostRecordInfo(int count, String calTaskId, String type) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static DynamicObject queryCostAdapterIdByCalTaskId(Long calTaskId) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static DynamicObject[] queryCalPersonIdsByCalTaskId(Long calTaskId, List<Long> salaryFileIds, String calStatus, String checkPerm, String appId) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static DynamicObject saveCostAllocationData(Long calTaskId, Long costAdapterId) {
        throw new UnsupportedOperationException("not written yet");
    }
}
