package kd.swc.hscs.business.schedule;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;

public class AddCalPersonForApiTask implements Callable<List<Long>> {

    public AddCalPersonForApiTask(CountDownLatch countDownLatch, Long calTaskId, List<Long> salaryFileVidList, RequestContext requestContext) {
    }

    @Override
    public List<Long> call() {
        throw new UnsupportedOperationException("not written yet");
    }
}
