/*
 * Declares the accounting-list operations offered to other services: adding persons when a task is
 * created or from a template, normal and historical adds by archive, an API add that returns
 * person ids, list update and refresh, archive scene lookup, combined add and delete, and adds
 * driven by a comparison with the previous period. Most methods take the task id first.
 */
package kd.swc.hscs.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 核算名单 对外接口服务
 */
public interface ICalPersonService {

    String addCalPersonWhenCreateTask(Long calTaskId);

    String addCalPersonByTemplateWhenCreateTask(Long calTaskId, Long trackerId);

    String addCalPerson(Long calTaskId, List<Long> fileIdList, Boolean isExc);

    String addHisCalPerson(Long calTaskId, List<Long> fileIdList, Date startdate, Date enddate);

    /**
     * Unlike the String-returning adds, this one returns a list of accounting person ids, and it
     * takes two flags for existing persons and special adds.
     */
    List<Long> addCalPersonForApi(Long calTaskId, List<Long> fileIdList, Boolean updateExistPerson, Boolean excAdd);

    String updateCalPerson(Long calTaskId, List<Long> addFileIdList, List<Long> delFileIdList, List<Long> updateFileIdList);

    String getCalRefreshList(Long calTaskId, List<Long> selectIds, String refreshType);

    List<Long> addPerson(Long calTaskId, List<Long> fileIdList);

    Map<String, Object> getFileScenes(Map<String, Object> params);

    /**
     * Takes archive version ids to add and archive ids to delete.
     */
    void addAndDelPerson(Long calTaskId, List<Long> addFileVids, List<Long> delFileBoids);

    String compareCurrentPeriodDiff(Long calTaskId, String opType);

    String addCalPersonForPrePeriodCompare(Long calTaskId, List<Long> salaryFileIdList);
}
