/*
 * Passes both calls through to the shared TaxApiTaskDispatcher instance. It returns the
 * dispatcher's int result for a tax unit and its map for a callback query, both unchanged.
 */
package kd.swc.hscs.mservice;

import java.util.Map;

import kd.swc.hscs.business.cal.tax.TaxApiTaskDispatcher;
import kd.swc.hscs.mservice.api.ITaxApiTaskExecService;

/**
 * <p>税务系统api任务调度服务</p>
 */
public class TaxApiTaskExecService implements ITaxApiTaskExecService {

    @Override
    public int dispatchByTaxUnit(long taxUnitId) {
        return TaxApiTaskDispatcher.getInstance().dispatch(taxUnitId);
    }

    @Override
    public Map<String, Object> callBackQueryByAcceptId(String taskId, String acceptId) {
        return TaxApiTaskDispatcher.getInstance().callBackQueryByAcceptId(taskId, acceptId);
    }
}
