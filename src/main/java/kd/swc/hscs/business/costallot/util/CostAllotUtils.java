/*
 * Builds a detail batch message and runs BatchCostAllotConsumer.onMessage on it in the
 * BATCHCOSTALLOT_MQ thread pool, so the call returns before the batch is processed.
 */
package kd.swc.hscs.business.costallot.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.threads.ThreadPools;
import kd.swc.hscs.business.mq.BatchCostAllotConsumer;

/**
 * 成本分摊工具：发送分摊明细批次消息，交给后台线程中的消费者处理
 */
public class CostAllotUtils {

    public static void sendBatchCostAllotMessage(Long calTaskId, Long costAllotId, Long hrOrgId, Long recordId, String strategy, DynamicObject costAdapter, List<Long> calPersonIds, int total, List<Long> salaryFileIds, String batchId) {
        Map<String, Object> message = new HashMap<>(16);
        message.put("calTaskId", calTaskId);
        message.put("costAllotId", costAllotId);
        message.put("hrOrgId", hrOrgId);
        message.put("recordId", recordId);
        message.put("strategy", strategy);
        message.put("calPersonIds", calPersonIds);
        // total is the overall person count across all batches of the run. The consumer completes
        // the allot task once its cache counter reaches this value; the boxed int arrives there as
        // the Integer it casts to.
        message.put("total", total);
        message.put("batchId", batchId);
        ThreadPools.executeOnce("BATCHCOSTALLOT_MQ", () -> new BatchCostAllotConsumer().onMessage(message));
    }
}
