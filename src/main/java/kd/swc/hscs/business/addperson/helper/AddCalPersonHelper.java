/*
 * Helper methods for a payroll task's calculation list, the hsas_calperson rows. The static
 * methods find which salary files already have a person in a task, find which persons are still
 * uncalculated, and write an add log. The instance methods delete persons together with their
 * hsas_calpersonmark, hsas_prorationfile and hsas_coverdata rows, then refresh the task's person
 * count. addAndDelPerson joins these steps: it adds persons through CalAddPersonService, then
 * removes the persons of the given files, which it finds through getCalPersonIds and
 * assembleExistFileIdList.
 */
package kd.swc.hscs.business.addperson.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;

/**
 * 核算名单添加、删除的辅助方法
 */
public class AddCalPersonHelper {

    /**
     * 记录添加名单日志
     */
    public static void addAddPerosnLog(Long calTaskId, Boolean isExc) {
        // Each call saves one new log row holding the task, the isExc flag, the current user and
        // the current time.
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hsas_addcalpersonlog");
        DynamicObject log = logHelper.generateEmptyDynamicObject();
        log.set("caltask", calTaskId);
        log.set("isexc", isExc);
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        logHelper.saveOne(log);
    }

    /**
     * 从档案集合中移除任务中已有名单的档案
     *
     * @return 已有名单：key为核算人员id，value为档案id
     */
    public static Map<Long, Long> assembleExistFileIdList(Long calTaskId, List<Long> fileIdList) {
        // Matches only persons of this task whose salaryfile is in the given list.
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and("salaryfile", "in", fileIdList);
        // Keyed by person id, so each person appears once, in query order.
        Map<Long, Long> existPersonFileIdMap = new LinkedHashMap<>();
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").query("id,salaryfile", filter.toArray())) {
            existPersonFileIdMap.put(person.getLong("id"), person.getLong("salaryfile.id"));
        }
        // This changes the caller's list: afterwards fileIdList holds only files with no person in
        // the task. For example, files [1,2,3] with persons 10→2 and 11→3 leave [1], and the
        // method returns {10:2, 11:3}.
        fileIdList.removeAll(existPersonFileIdMap.values());
        return existPersonFileIdMap;
    }

    /**
     * 未计算的核算人员
     */
    public static List<Long> getUncalPerson(Set<Long> calPersonIds) {
        QFilter filter = new QFilter("id", "in", calPersonIds);
        // Status "0" is the value CalAddPersonService gives new persons, so only ids still in that
        // initial state come back.
        filter.and("calstatus", "=", "0");
        return queryIds("hsas_calperson", filter);
    }

    public void delCalPerson(List<Long> calPersonIds) {
        new SWCDataServiceHelper("hsas_calperson").deleteByFilter(new QFilter("id", "in", calPersonIds).toArray());
    }

    public void delCalPersonAndDelCalPersonMark(Long calTaskId, List<Long> calPersonIds) {
        // The mark rows link to persons through their calperson field, like the other dependent
        // entities.
        deleteByPerson("hsas_calpersonmark", calPersonIds);
    }

    public void deleteProration(List<Long> calPersonIds) {
        deleteByPerson("hsas_prorationfile", calPersonIds);
    }

    public void cleanPersonCoverData(List<Long> calPersonIds) {
        deleteByPerson("hsas_coverdata", calPersonIds);
    }

    public void updatePersonCount(Long calTaskId) {
        PayrollTaskHelper.updateCalpayrollTaskPersonCount(calTaskId);
    }

    /**
     * 删除核算人员及其关联数据，并更新任务人数
     */
    public void deleteCalPerson(Long calTaskId, List<Long> calPersonIds) {
        // The persons and their dependent rows are deleted first, and the task's person count is
        // refreshed last, after all the deletions.
        delCalPerson(calPersonIds);
        delCalPersonAndDelCalPersonMark(calTaskId, calPersonIds);
        deleteProration(calPersonIds);
        cleanPersonCoverData(calPersonIds);
        updatePersonCount(calTaskId);
    }

    /**
     * 按档案版本添加名单，并删除指定档案的名单
     */
    public void addAndDelPerson(Long calTaskId, List<Long> addFileVids, List<Long> delFileBoids) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        // Adding is skipped for a null or empty version list, but the deletion below still runs.
        if (addFileVids != null && !addFileVids.isEmpty()) {
            new CalAddPersonService(task, addFileVids, new LinkedHashMap<>(0), true).batchAddCalPerson();
        }
        // A null delFileBoids becomes an empty list inside getCalPersonIds.
        deleteCalPerson(calTaskId, getCalPersonIds(calTaskId, delFileBoids));
    }

    /**
     * 任务中这些档案的核算人员id
     */
    public static List<Long> getCalPersonIds(Long calTaskId, List<Long> fileIds) {
        // Works on a copy, so the removeAll inside assembleExistFileIdList leaves the caller's
        // list unchanged.
        List<Long> fileIdList = fileIds == null ? new ArrayList<>(0) : new ArrayList<>(fileIds);
        return new ArrayList<>(assembleExistFileIdList(calTaskId, fileIdList).keySet());
    }

    private static void deleteByPerson(String entityName, List<Long> calPersonIds) {
        // Every dependent entity is matched through its calperson field.
        new SWCDataServiceHelper(entityName).deleteByFilter(new QFilter("calperson", "in", calPersonIds).toArray());
    }

    private static List<Long> queryIds(String entityName, QFilter filter) {
        DynamicObject[] rows = new SWCDataServiceHelper(entityName).query("id", filter.toArray());
        // Returns the ids in query order.
        return Arrays.stream(rows).map(row -> row.getLong("id")).collect(Collectors.toList());
    }
}
