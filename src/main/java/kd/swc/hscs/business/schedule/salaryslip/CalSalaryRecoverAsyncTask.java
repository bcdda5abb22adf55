package kd.swc.hscs.business.schedule.salaryslip;

import java.util.Map;

import kd.bos.context.RequestContext;

public class CalSalaryRecoverAsyncTask {

    public void execute(RequestContext ctx, Map<String, Object> params) {
        throw new UnsupportedOperationException("not written yet");
    }
}
