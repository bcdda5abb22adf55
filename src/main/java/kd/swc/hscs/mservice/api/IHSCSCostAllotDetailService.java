/*
 * Declares cost allocation detail generation, in one form with typed arguments and in another with
 * a parameter map that returns a result map.
 */
package kd.swc.hscs.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 成本分摊明细服务
 */
public interface IHSCSCostAllotDetailService {

    void generateAllotDetail(Long calTaskId, Long recordId, List<Long> calPersonIdList, String strategy,
            List<Long> salaryFileList, String batchId);

    Map<String, Object> generateAllotDetails(Map<String, Object> param);
}
