/*
 * Creates one pay detail row for each accounting person in the list after checking that the person
 * belongs to the task, has calstatus "2" and fits the requested type. NORMAL refuses a person who
 * already has a pay detail, and RESEND requires one. A refused person goes into the result's fail
 * map with a message and is skipped. An accepted one has any old detail deleted and a new one
 * saved, then goes into successIds.
 */
package kd.swc.hscs.business.paydetail;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.vo.PayDetailResult;

/**
 * 生成发放明细：每个已计算的核算人员一条
 */
public class CreatePayDetailService {

    /**
     * Persons are checked and written one at a time, so an earlier success stays saved when a
     * later person fails. An empty list gives a successful result with no ids.
     */
    public PayDetailResult createPayDetail(List<Long> calPersonIds, CreatePayDetailType type, Long calTaskId, Long recordId, Map<String, Object> extParam) {
        PayDetailResult result = new PayDetailResult();
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        for (Long calPersonId : calPersonIds) {
            QFilter personFilter = new QFilter("id", "=", calPersonId);
            personFilter.and("caltask", "=", calTaskId);
            DynamicObject person = personHelper.queryOne("id,salaryfile,calstatus", personFilter.toArray());
            QFilter detailFilter = new QFilter("calperson", "=", calPersonId);
            // The existence check is made before any delete, so it reflects the state before this
            // call.
            boolean exists = payDetailHelper.isExists(detailFilter.toArray());
            String message = null;
            if (person == null) {
                message = ResManager.loadKDString("核算人员不在该核算任务中。", "CreatePayDetailService_0", "swc-hscs-business");
            } else if (!"2".equals(person.getString("calstatus"))) {
                message = ResManager.loadKDString("核算人员未计算完成。", "CreatePayDetailService_1", "swc-hscs-business");
            } else if (type == CreatePayDetailType.NORMAL && exists) {
                message = ResManager.loadKDString("已生成发放明细，不可重复生成。", "CreatePayDetailService_2", "swc-hscs-business");
            } else if (type == CreatePayDetailType.RESEND && !exists) {
                message = ResManager.loadKDString("未生成发放明细，不可重新生成。", "CreatePayDetailService_3", "swc-hscs-business");
            }
            if (message != null) {
                result.getFailMap().put(calPersonId, message);
                continue;
            }
            // Deleting first means RESEND replaces the old detail instead of adding a second row
            // for the same person.
            payDetailHelper.deleteByFilter(detailFilter.toArray());
            DynamicObject payDetail = payDetailHelper.generateEmptyDynamicObject();
            payDetail.set("calperson", calPersonId);
            payDetail.set("caltask", calTaskId);
            payDetail.set("salaryfile", person.getLong("salaryfile.id"));
            payDetail.set("type", type.getCode());
            payDetail.set("createtime", new Date());
            payDetailHelper.saveOne(payDetail);
            result.getSuccessIds().add(calPersonId);
        }
        // Example: with ids [1, 2, 3] and only 2 refused, successIds is [1, 3], the fail map holds
        // 2, and success is false.
        result.setSuccess(result.getFailMap().isEmpty());
        return result;
    }
}
