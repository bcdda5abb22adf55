package kd.swc.hscs.business.cal.utils;

public class CalUtils {

    public static void printLog(String title, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }
}
