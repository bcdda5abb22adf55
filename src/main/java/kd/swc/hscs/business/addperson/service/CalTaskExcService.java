package kd.swc.hscs.business.addperson.service;

public class CalTaskExcService {

    public void compareCurrentPeriodDiff(Long calTaskId, String progressKey, String opType) {
        throw new UnsupportedOperationException("not written yet");
    }
}
