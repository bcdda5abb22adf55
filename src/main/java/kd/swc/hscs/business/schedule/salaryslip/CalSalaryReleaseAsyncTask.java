/*
 * Publishes the payslips of one calculation record by setting payslipstatus to "1" for each person
 * with calstatus "2". changePayslipStatus is shared with the recall subclass through its release
 * flag. A person whose status already matches the target is not saved. When the caller passes a
 * responseMap, it gets one success/message entry per person id.
 */
package kd.swc.hscs.business.schedule.salaryslip;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 发布工资条：计算记录中已计算的核算人员工资条置为已发布，已发布的不重复发布
 */
public class CalSalaryReleaseAsyncTask {

    public void execute(RequestContext ctx, Map<String, Object> params) {
        changePayslipStatus(params, true, ResManager.loadKDString("工资条已发布，不可重复发布。",
                "CalSalaryReleaseAsyncTask_0", "swc-hscs-business"));
    }

    /**
     * 发布（或撤回）计算记录中已计算人员的工资条，已发布（或未发布）的人员记为失败
     */
    protected void changePayslipStatus(Map<String, Object> params, boolean release, String refuseMessage) {
        // The response map is optional and is filled in place. Without it, the status change still
        // happens but nothing is reported.
        Map<Long, Map<String, Object>> responseMap = (Map<Long, Map<String, Object>>) params.get("responseMap");
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("calrecord", "=", params.get("recordId"));
        // Persons of the record whose calstatus is not "2" are skipped entirely and get no
        // response entry.
        filter.and("calstatus", "=", "2");
        for (DynamicObject person : personHelper.query("id,payslipstatus", filter.toArray())) {
            // Example: when releasing, "0" becomes changed and "1" is refused. When recalling, "1"
            // becomes changed and "0" or any other value is refused.
            boolean changed = "1".equals(person.getString("payslipstatus")) != release;
            if (changed) {
                person.set("payslipstatus", release ? "1" : "0");
                // Each person is saved on their own, so a failure partway through leaves the
                // earlier persons changed.
                personHelper.saveOne(person);
            }
            if (responseMap != null) {
                Map<String, Object> response = new HashMap<>(4);
                response.put("success", changed);
                response.put("message", changed ? null : refuseMessage);
                responseMap.put(person.getLong("id"), response);
            }
        }
    }
}
