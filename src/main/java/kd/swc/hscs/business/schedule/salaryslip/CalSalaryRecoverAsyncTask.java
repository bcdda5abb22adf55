/*
 * Recalls payslips by running the shared status change with release false. Calculated persons
 * whose payslip is already unpublished get the refusal message.
 */
package kd.swc.hscs.business.schedule.salaryslip;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;

/**
 * 撤回工资条：计算记录中已发布的工资条置为未发布，未发布的记为失败
 */
public class CalSalaryRecoverAsyncTask extends CalSalaryReleaseAsyncTask {

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) {
        // The request context is not used; all work goes through the parameter map.
        changePayslipStatus(params, false, ResManager.loadKDString("工资条未发布，无需撤回。",
                "CalSalaryRecoverAsyncTask_0", "swc-hscs-business"));
    }
}
