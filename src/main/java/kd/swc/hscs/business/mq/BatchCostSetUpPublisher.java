/*
 * Hands a batch cost-structure message map to the background pool named BATCHCOSTSETUP_MQ, where a
 * new BatchCostSetUpConsumer receives it through onMessage.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.threads.ThreadPools;

/**
 * 分摊结构批次消息的发布：消息交给后台线程中的消费者处理
 */
public class BatchCostSetUpPublisher {

    public static void publishBatchCostSetUpMsg(Map<String, Object> params) {
        ThreadPools.executeOnce("BATCHCOSTSETUP_MQ", () -> new BatchCostSetUpConsumer().onMessage(params));
    }
}
