/*
 * Declares payslip publishing and recall for a calculation record, each with a String-returning
 * form and a form that returns a map keyed by long ids.
 */
package kd.swc.hscs.mservice.api;

import java.util.Map;

/**
 * 工资条发布与撤回服务
 */
public interface ISalarySlipService {

    String calSalarySlipRelease(Long recordId);

    Map<Long, Map<String, Object>> releaseSalarySlipForSync(Long recordId);

    String calSalarySlipRecover(Long recordId);

    Map<Long, Map<String, Object>> recoverSalarySlipForSync(Long recordId);
}
