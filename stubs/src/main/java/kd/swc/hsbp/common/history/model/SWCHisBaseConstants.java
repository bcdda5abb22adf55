// Stand-in for the payroll base library's history constants.
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

public class SWCHisBaseConstants {

    /** The data statuses of a valid version: effective and to be effective. */
    public static List<String> getValidStatus() {
        return Arrays.asList("1", "2");
    }
}
