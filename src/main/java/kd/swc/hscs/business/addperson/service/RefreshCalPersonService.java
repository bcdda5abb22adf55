package kd.swc.hscs.business.addperson.service;

import java.util.List;

public class RefreshCalPersonService {

    public void getCalRefreshList(Long calTaskId, List<Long> selectIds, String refreshType, boolean apply) {
        throw new UnsupportedOperationException("not written yet");
    }
}
