package kd.swc.hscs.business.paydetail;

import java.util.List;
import java.util.Map;

import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.vo.PayDetailResult;

public class CreatePayDetailService {

    public PayDetailResult createPayDetail(List<Long> calPersonIds, CreatePayDetailType type, Long calTaskId, Long recordId, Map<String, Object> extParam) {
        throw new UnsupportedOperationException("not written yet");
    }
}
