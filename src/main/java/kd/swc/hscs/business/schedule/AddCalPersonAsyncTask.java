package kd.swc.hscs.business.schedule;

import java.util.Map;

public class AddCalPersonAsyncTask {

    public void execute(Map<String, Object> params) {
        throw new UnsupportedOperationException("not written yet");
    }
}
