// Stand-in for the payroll base library's JSON utilities.
package kd.swc.hsbp.common.util;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class SWCJSONUtils {

    public static Map<String, Object> convertObjectToMap(Object object) {
        return JSON.parseObject(JSON.toJSONString(object));
    }
}
