/*
 * Declares cost allocation structure generation, in one form with typed arguments and in another
 * with a parameter map that returns a result map.
 */
package kd.swc.hscs.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 成本分摊结构服务
 */
public interface IHSCSCostService {

    void generateCostSetUp(Long costAllocationId, Long costAllocationRecordId, Long costAdapterId, Long calTaskId,
            List<Long> salaryfileIdList, String generateStrategy);

    Map<String, Object> generateCostSetUp(Map<String, Object> param);
}
