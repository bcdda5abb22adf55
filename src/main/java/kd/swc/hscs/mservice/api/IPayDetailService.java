/*
 * Declares pay detail creation for a task, in one form with typed arguments that returns a
 * PayDetailResult and in another with a parameter map.
 */
package kd.swc.hscs.mservice.api;

import java.util.List;
import java.util.Map;

import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.vo.PayDetailResult;

/**
 * 发放明细服务
 */
public interface IPayDetailService {

    PayDetailResult synCreatePayDetail(List<Long> calPersonIds, CreatePayDetailType type, Long calPayRollTaskId);

    Map<String, Object> synCreatePayDetails(Map<String, Object> param);
}
