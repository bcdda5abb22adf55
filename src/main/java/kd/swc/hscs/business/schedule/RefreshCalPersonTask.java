package kd.swc.hscs.business.schedule;

import java.util.Map;

public class RefreshCalPersonTask {

    public void execute(Map<String, Object> params) {
        throw new UnsupportedOperationException("not written yet");
    }
}
