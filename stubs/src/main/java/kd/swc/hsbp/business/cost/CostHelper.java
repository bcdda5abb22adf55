// Stand-in for the payroll base library's cost helper.
package kd.swc.hsbp.business.cost;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CostHelper {

    /** The org of the payroll group version, or 0 when there is none. */
    public static long getOrgIdByPayrollGroupVId(long payrollGroupVid) {
        DynamicObject groupv = new SWCDataServiceHelper("hsas_payrollgrp").queryOne(payrollGroupVid);
        return groupv == null ? 0L : groupv.getLong("org.id");
    }
}
