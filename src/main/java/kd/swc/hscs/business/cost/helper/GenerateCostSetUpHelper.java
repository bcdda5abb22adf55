package kd.swc.hscs.business.cost.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;

public class GenerateCostSetUpHelper {

    public static SetUpCommonInfo getSetUpCommonInfo(Long costAllocationId, Long recordId, Long costAdapterId, Long calTaskId, String strategy) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Long saveCostAllocationInfo(String calTaskId, String costAdapterId, int count) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static DynamicObject[] queryCalPersonIdsByCalTaskId(Long calTaskId, List<Long> salaryFileIds, String checkPerm) {
        throw new UnsupportedOperationException("not written yet");
    }
}
