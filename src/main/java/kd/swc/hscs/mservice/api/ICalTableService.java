/*
 * Declares the lookup of tax source item result values from a parameter map.
 */
package kd.swc.hscs.mservice.api;

import java.util.Map;

/**
 * 税金推送接口
 */
public interface ICalTableService {

    Map<String, Object> getTaxSourceItemResultValue(Map<String, Object> params);
}
