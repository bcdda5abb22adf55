/*
 * Keeps a task's calculation persons in step with salary file versions. getCalRefreshList lists
 * persons whose stored version differs from the version that CalPersonHelper's rule picks as valid
 * for the task. In update-and-add mode it also lists files that can be added. It publishes both
 * lists through a CalPersonRefreshProgressInfo in the app cache. updateCalPerson and addCalPerson
 * then apply the changes using the same rule, so the list and the update agree.
 */
package kd.swc.hscs.business.addperson.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 核算名单更新列表：档案有更新版本的人员，以及（更新并添加时）可添加的档案
 */
public class RefreshCalPersonService {

    /**
     * 生成更新列表并存入缓存，不修改名单；开始时存入进度，结束时填充。
     * isSync 只说明调用方在本线程等待，本方法总在调用线程上执行
     */
    public void getCalRefreshList(Long calTaskId, List<Long> selectIds, String refreshType, boolean isSync) {
        CalPersonRefreshProgressInfo progress = new CalPersonRefreshProgressInfo();
        progress.setStatus(0);
        String progressKey = CalPersonHelper.getRefreshPersonProgresKey(calTaskId);
        // Status 0 is stored before any work so that readers polling the key see the run in
        // progress; the second put at the end replaces it.
        SWCAppCache.get("cachekey_hsas_calperson_refresh").put(progressKey, progress);
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        // A null or empty selection covers the whole task.
        if (selectIds != null && !selectIds.isEmpty()) {
            filter.and("id", "in", selectIds);
        }
        DynamicObject[] persons = new SWCDataServiceHelper("hsas_calperson").query("id,salaryfile,salaryfilev", filter.toArray());
        Map<Long, Long> validVersions = getValidVersions(calTaskId,
                Arrays.stream(persons).map(person -> person.getLong("salaryfile.id")).collect(Collectors.toSet()));
        List<Long> updatePersonIds = new ArrayList<>(persons.length);
        for (DynamicObject person : persons) {
            Long versionId = validVersions.get(person.getLong("salaryfile.id"));
            // A person is listed only when the file has a valid version and it differs from the
            // stored one. For example, stored v70 with valid v71 is listed. Files with no valid
            // version are never listed.
            if (versionId != null && versionId != person.getLong("salaryfilev.id")) {
                updatePersonIds.add(person.getLong("id"));
            }
        }
        // Any other refresh type yields an empty add list.
        List<Long> addFileIds = "updateandadd".equals(refreshType) ? CalPersonHelper.getCouldAddPersonList(calTaskId)
                : new ArrayList<>(0);
        progress.setUpdatePersonIds(updatePersonIds);
        progress.setAddFileIds(addFileIds);
        // Progress 100 and status 1 tell pollers the lists are complete.
        progress.setProgress(100);
        progress.setStatus(1);
        SWCAppCache.get("cachekey_hsas_calperson_refresh").put(progressKey, progress);
    }

    /**
     * 将核算人员更新为档案在任务期间内的有效版本
     */
    public void updateCalPerson(Long calTaskId, List<Long> calPersonIds) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] persons = personHelper.query("id,salaryfile,salaryfilev", new QFilter("id", "in", calPersonIds).toArray());
        Map<Long, Long> validVersions = getValidVersions(calTaskId,
                Arrays.stream(persons).map(person -> person.getLong("salaryfile.id")).collect(Collectors.toSet()));
        for (DynamicObject person : persons) {
            Long versionId = validVersions.get(person.getLong("salaryfile.id"));
            // Persons whose file has no valid version are left as they are. The others are saved
            // even when the version is unchanged.
            if (versionId != null) {
                person.set("salaryfilev", versionId);
                personHelper.saveOne(person);
            }
        }
    }

    /**
     * 按档案在任务期间内的有效版本添加名单
     */
    public void addCalPerson(Long calTaskId, List<Long> fileIds) {
        // fileIds must be non-null. Files without a valid version drop out here, and
        // CalAddPersonService still skips files the task already holds.
        List<Long> versionIds = CalPersonHelper.getSalaryFileHisByRule(calTaskId, new HashSet<>(fileIds));
        if (!versionIds.isEmpty()) {
            DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
            new CalAddPersonService(task, versionIds, new HashMap<>(0), true).batchAddCalPerson();
        }
    }

    /**
     * @return key为档案id，value为任务期间内的有效版本id
     */
    private Map<Long, Long> getValidVersions(Long calTaskId, Set<Long> fileIds) {
        // The map is keyed by file id (boid). If the rule returns more than one version of a file,
        // the last one in query order wins.
        List<Long> versionIds = CalPersonHelper.getSalaryFileHisByRule(calTaskId, fileIds);
        Map<Long, Long> validVersions = new HashMap<>(versionIds.size());
        for (DynamicObject version : new SWCDataServiceHelper("hsas_salaryfile").query("id,boid", new QFilter("id", "in", versionIds).toArray())) {
            validVersions.put(version.getLong("boid"), version.getLong("id"));
        }
        return validVersions;
    }
}
