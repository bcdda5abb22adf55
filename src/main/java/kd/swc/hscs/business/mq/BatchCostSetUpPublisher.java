package kd.swc.hscs.business.mq;

import java.util.Map;

public class BatchCostSetUpPublisher {

    public static void publishBatchCostSetUpMsg(Map<String, Object> params) {
        throw new UnsupportedOperationException("not written yet");
    }
}
