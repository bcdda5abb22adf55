/*
 * Declares tax API task dispatch by tax unit and a callback query by task id and accept id.
 */
package kd.swc.hscs.mservice.api;

import java.util.Map;

/**
 * 税务系统api任务调度服务
 */
public interface ITaxApiTaskExecService {

    int dispatchByTaxUnit(long taxUnitId);

    Map<String, Object> callBackQueryByAcceptId(String taskId, String acceptId);
}
