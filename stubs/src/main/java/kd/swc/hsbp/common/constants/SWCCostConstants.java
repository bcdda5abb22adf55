// Stand-in for the payroll base library's cost constants.
package kd.swc.hsbp.common.constants;

public class SWCCostConstants {

    /** The mapped object type of a cost adaption map row that maps a payroll group version. */
    public static final String MAPOBJ_PAYROLLGROUP = "1";
}
