/*
 * Logs a value at info level as its title followed directly by the fastjson JSON form of the
 * value, with no separator between them.
 */
package kd.swc.hscs.business.cal.utils;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 计算工具
 */
public class CalUtils {

    private static final Log log = LogFactory.getLog(CalUtils.class);

    public static void printLog(String title, Object value) {
        log.info("{}{}", title, JSON.toJSONString(value));
    }
}
