// Stand-in for the payroll base library's pay detail result: overall success, the created and the
// refused person ids with their messages.
package kd.swc.hsbp.common.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PayDetailResult {

    private boolean success;

    private List<Long> successIds = new ArrayList<>();

    private Map<Long, String> failMap = new LinkedHashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Long> getSuccessIds() {
        return successIds;
    }

    public Map<Long, String> getFailMap() {
        return failMap;
    }
}
