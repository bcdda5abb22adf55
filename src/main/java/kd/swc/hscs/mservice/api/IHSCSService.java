/*
 * Declares payroll calculation operations: calculation, cancelling a calculation, pre-tax and
 * after-tax steps, handling errors from direct tax calculation, attendance data integration,
 * simulated calculation and fetching item data for a formula.
 */
package kd.swc.hscs.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 薪资计算服务
 */
public interface IHSCSService {

    void calculate(Long calTaskId, Long recordId, String calType, boolean resultCheck);

    void cancelCal(Long calTaskId, Long calRecordId, List<Long> calPersonIdList, String cancelType);

    /**
     * Besides syncSalaryCal and syncCancelCal, this is the calculation entry point that returns a
     * list of maps.
     */
    List<Map<String, Object>> salaryCalPreTax(Long calTaskId, List<Long> calPersonIdList, String calType);

    List<Map<String, Object>> syncSalaryCal(Long calTaskId, Long recordId, String calType);

    void integrateAttData(Long batchLogId, Long creatorId);

    /**
     * Takes the same arguments as cancelCal but returns a list of maps.
     */
    List<Map<String, Object>> syncCancelCal(Long calTaskId, Long calRecordId, List<Long> calPersonIdList, String cancelType);

    Map<String, Object> analogCal(Map<String, Object> requestMap);

    void afterTaxCal(Long calTaskId, Long calRecordId, Long calBatchId, List<Long> calPersonIdList, boolean resultCheck);

    void handleTaxDirectCalError(Long calTaskId, Long recordId, Long calBatchId, Map<Long, String> errorMap, String calType);

    Map<String, Object> fetchItemData(Long calTaskId, Long calPersonId, Long formulaId, Map<String, Object> spItemDataMap);
}
