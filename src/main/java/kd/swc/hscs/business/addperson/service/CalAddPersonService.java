/*
 * Adds calculation persons to a payroll task from salary file version ids. batchAddCalPerson loads
 * the versions and maps each one to its file (boid). It skips files the task already holds and
 * records them in failMap. For each remaining file it saves one hsas_calperson row with status "0"
 * and the isExc flag. The constructor keeps only the task and the version list.
 */
package kd.swc.hscs.business.addperson.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 添加核算名单：每个档案版本生成一条核算人员，任务中已有的档案不重复添加
 */
public class CalAddPersonService {

    private final DynamicObject task;

    private final List<Long> salaryFileVidList;

    /**
     * Copied onto every saved person, so setExc must be called before batchAddCalPerson for the
     * value to apply.
     */
    private Boolean isExc = Boolean.FALSE;

    /** 未添加的档案id及原因 */
    private final Map<Long, String> failMap = new LinkedHashMap<>();

    public CalAddPersonService(DynamicObject task, List<Long> salaryFileVidList, Map<String, Object> extParam, boolean sync) {
        this.task = task;
        this.salaryFileVidList = salaryFileVidList;
    }

    public void setExc(Boolean isExc) {
        this.isExc = isExc;
    }

    public Map<Long, String> getFailMap() {
        return failMap;
    }

    /**
     * @return 新增的核算人员id
     */
    public List<Long> batchAddCalPerson() {
        Long calTaskId = task.getLong("id");
        List<Long> heldFileIds = CalPersonHelper.getFileIdsByTask(calTaskId);
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] versions = new SWCDataServiceHelper("hsas_salaryfile").query("id,boid",
                new QFilter("id", "in", salaryFileVidList).toArray());
        List<Long> personIds = new ArrayList<>(versions.length);
        for (DynamicObject version : versions) {
            Long fileId = version.getLong("boid");
            if (heldFileIds.contains(fileId)) {
                failMap.put(fileId, ResManager.loadKDString("已存在人员，不可重复添加。", "HSCSCalPersonService_4",
                        "swc-hscs-mservice"));
                continue;
            }
            // Each added file joins the held list, so a second version of the same file in this
            // batch is rejected. For example, versions v1 and v2 that both have boid 5, in an
            // empty task: v1 adds a person and v2 lands in failMap.
            heldFileIds.add(fileId);
            DynamicObject person = personHelper.generateEmptyDynamicObject();
            person.set("caltask", calTaskId);
            person.set("salaryfile", fileId);
            person.set("salaryfilev", version.getLong("id"));
            person.set("isexc", isExc);
            person.set("calstatus", "0");
            // The new person's id is read from the object that saveOne returns.
            personIds.add(personHelper.saveOne(person).getLong("id"));
        }
        return personIds;
    }
}
