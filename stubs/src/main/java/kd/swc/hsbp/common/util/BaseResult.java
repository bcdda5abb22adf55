// Stand-in for the payroll base library's service result.
package kd.swc.hsbp.common.util;

import java.util.HashMap;
import java.util.Map;

public class BaseResult {

    private boolean success;

    private String status;

    private String message;

    private Object data;

    public static BaseResult success(Object data) {
        BaseResult result = new BaseResult();
        result.success = true;
        result.data = data;
        return result;
    }

    public static BaseResult fail(String message) {
        BaseResult result = new BaseResult();
        result.message = message;
        return result;
    }

    public BaseResult ofStatus(String status) {
        this.status = status;
        return this;
    }

    /** The result as a map; the data is left out unless asked for. */
    public Map<String, Object> toMap(boolean withData) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("success", success);
        map.put("status", status);
        map.put("message", message);
        if (withData) {
            map.put("data", data);
        }
        return map;
    }
}
