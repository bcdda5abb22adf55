// Stand-in for the payroll base library's calculation task helper.
package kd.swc.hsbp.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PayrollTaskHelper {

    /** Stores the number of the task's persons in calpersoncount. */
    public static void updateCalpayrollTaskPersonCount(Long calTaskId) {
        int count = new SWCDataServiceHelper("hsas_calperson").count(new QFilter("caltask", "=", calTaskId).toArray());
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne(calTaskId);
        if (task != null) {
            task.set("calpersoncount", (long) count);
            taskHelper.saveOne(task);
        }
    }
}
