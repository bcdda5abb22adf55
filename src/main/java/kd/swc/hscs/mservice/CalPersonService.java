/*
 * Manages the calculation person list of a payroll calculation task: adding persons by rule, by
 * archive ids, from history or through the API, refreshing and updating the list, mapping archives
 * to payroll scenes, and comparing against the previous period. Most entry points first take a
 * per-task lock with CalPersonHelper.tryLock on the calling thread. They then store a progress
 * object in the "hsas" app cache under the task's progress key and hand the work to a one-shot
 * pool job. That job copies the caller's RequestContext, updates the cached progress and releases
 * the lock in a finally block. addCalPersonForApi and addPerson instead run synchronously and
 * return calculation person ids. The cached progress entry is the only state the request thread,
 * the worker and a polling page share.
 */
package kd.swc.hscs.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.ResultStatusEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.BaseResult;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;
import kd.swc.hsbp.common.vo.SceneGroupVO;
import kd.swc.hscs.business.addperson.helper.AddCalPersonHelper;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;
import kd.swc.hscs.business.addperson.service.CalTaskExcService;
import kd.swc.hscs.business.addperson.service.RefreshCalPersonService;
import kd.swc.hscs.business.schedule.AddCalPersonAsyncTask;
import kd.swc.hscs.business.schedule.AddCalPersonForApiTask;
import kd.swc.hscs.business.schedule.RefreshCalPersonTask;
import kd.swc.hscs.business.schedule.helper.UpdateCalPersonHelper;
import kd.swc.hscs.mservice.api.ICalPersonService;

/**
 * 核算名单 对外接口服务
 */
public class CalPersonService implements ICalPersonService{
    private static final Log log = LogFactory.getLog(CalPersonService.class);
    /**
     * This pool is static and has two threads, and every addCalPersonForApi call in the process
     * shares it. Partitions of 500 version ids therefore run at most two at a time, queued behind
     * partitions from other callers.
     */
    private static final ExecutorService addPersonExecutorService = ThreadPools.newExecutorService("apiAddCapPersonPool", 2);

    @Override
    public String addCalPersonWhenCreateTask(Long calTaskId) {
        // A non-empty string means the ADD lock for this task could not be taken. The message goes
        // back to the caller unchanged and no job is scheduled.
        String error = CalPersonHelper.tryLock(calTaskId, CalPersonLockEnum.ADD);
        if (SWCStringUtils.isNotEmpty(error)) {
            return error;
        }
        log.info("HSCSService.addCalPersonWhenCreateTask: add calperson handle request start,calTaskId={}", calTaskId);
        // Delegates with a null trackerId. The lock taken above is released by the worker job
        // started there, not by this method.
        error = addCalPersonWhenCreateTask(calTaskId, null);
        log.info("HSCSService.addCalPersonWhenCreateTask: add calperson handle request end,calTaskId={}", calTaskId);
        return error;
    }

    /**
     * Runs the rule-based add for a new task in the background and returns null right away. The
     * caller must already hold the ADD lock, because the worker always releases it in its finally
     * block.
     */
    private String addCalPersonWhenCreateTask(Long calTaskId,Long trackerId) {
        log.info("add calperson handle request start,calTaskId={}", calTaskId);
        final RequestContext ctx = RequestContext.get();
        Map<String, Object> addpersonParams = new HashMap<>(16);
        addpersonParams.put("calTaskId", calTaskId);
        addpersonParams.put("isExc", Boolean.FALSE);
        // The progress is cached before the job is queued. A poller therefore finds an entry with
        // status 0 and page size 500 while the qualifying archives are still being found. Total,
        // remain and the file ids are filled in later by the job.
        final CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
        progress.setPageSize(500);
        progress.setStartDate(new Date());
        progress.setStatus(0);
        SWCAppCache.get("hsas").put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progress);
        // The RequestContext captured on the request thread is copied into the worker first, so
        // the helper calls below run with the requesting user's context.
        ThreadPools.executeOnce("SALARYADDPERSON_POOL_ASYNC", ()-> {
            try {
                RequestContext.copyAndSet(ctx);
                log.info("asyncService.addPerson");
                // 查询可以执行新增的档案列表
                List<Long> couldAddPersonList = CalPersonHelper.getCouldAddPersonList(calTaskId,trackerId);
                // 页面轮询的进度条，记录可以执行添加名单的档案集合
                progress.setFileIds(couldAddPersonList);
                // 记录需要执行的总数
                progress.setTotal(couldAddPersonList.size());
                // Remain starts equal to total; for example, 120 qualifying archives give total
                // 120 and remain 120. The put that follows replaces the earlier cache entry, so
                // pollers see these counts.
                progress.setRemain(couldAddPersonList.size());
                SWCAppCache.get("hsas").put(CalPersonHelper.getAddPersonProgresKey(calTaskId),
                        progress);
                // The archive list is only known inside the job, so it is added to the params map
                // here rather than before scheduling.
                addpersonParams.put("fileIdList", couldAddPersonList);
                AddCalPersonAsyncTask asyncService = new AddCalPersonAsyncTask();
                asyncService.execute(addpersonParams);
            } catch (Exception e) {
                // A failure is logged and rethrown inside the worker as a KDBizException whose
                // error code carries the exception's text.
                log.error("添加人员报错", e);
                throw new KDBizException(e, new ErrorCode("", e.toString()));
            }finally {
                // Released in finally, so the task's add lock is freed whether the add succeeds or
                // fails.
                CalPersonHelper.releaseLock(calTaskId, CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
            }
        });
        log.info("add calperson handle request end,calTaskId={}", calTaskId);
        return null;
    }

    /**
     * Same flow as addCalPersonWhenCreateTask, except that trackerId is passed through to
     * CalPersonHelper.getCouldAddPersonList, so which archives qualify can depend on it.
     */
    @Override
    public String addCalPersonByTemplateWhenCreateTask(Long calTaskId,Long trackerId) {
        String error = CalPersonHelper.tryLock(calTaskId, CalPersonLockEnum.ADD);
        if (SWCStringUtils.isNotEmpty(error)) {
            return error;
        }
        log.info("HSCSService.addCalPersonByTemplateWhenCreateTask: add calperson handle request start,calTaskId={}", calTaskId);
        error = addCalPersonWhenCreateTask(calTaskId, trackerId);
        log.info("HSCSService.addCalPersonByTemplateWhenCreateTask: add calperson handle request end,calTaskId={}", calTaskId);
        return error;
    }

    /**
     * Adds persons for an explicit archive list in the background and returns null, or the lock
     * error. When isExc is false, the method takes the ADD lock, seeds a new progress entry with
     * total and remain equal to the list size, and pre-rejects archives that do not qualify. When
     * isExc is true, none of these three steps happen here.
     */
    @Override
    public String addCalPerson(final Long calTaskId, final List<Long> fileIdList, Boolean isExc) {
        String error;
        // isExc is unboxed here, so a null value throws a NullPointerException before anything is
        // locked.
        if(!isExc){
            error = CalPersonHelper.tryLock(calTaskId, CalPersonLockEnum.ADD);
            if(SWCStringUtils.isNotEmpty(error)){
                return error;
            }
            final CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
            progress.setTotal(fileIdList.size());
            progress.setStartDate(new Date());
            progress.setRemain(fileIdList.size());
            progress.setStatus(0);
            SWCAppCache.get("hsas").put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progress);
        }
        log.info("add calperson handle request start,calTaskId={}", calTaskId);
        Map<String, Object> addpersonParams = new HashMap<>(16);
        addpersonParams.put("calTaskId", calTaskId);
        addpersonParams.put("fileIdList", fileIdList);
        addpersonParams.put("isExc", isExc);
        final RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("SALARYADDPERSON_POOL_ASYNC",()->{
            try {
                RequestContext.copyAndSet(ctx);
                // The progress is read back from the cache instead of being captured, so the
                // worker uses whatever entry is stored under the task key when it runs. Page size
                // 500 is then written back.
                CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get(CalPersonHelper.getAddPersonProgresKey(calTaskId), CalPersonAddProgressInfo.class);
                progress.setPageSize(500);
                SWCAppCache.get("hsas").put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progress);
                AddCalPersonAsyncTask asyncService = new AddCalPersonAsyncTask();
                //校验添加名单的档案集合 是否满足 添加条件，不满足直接计入结果集
                if(!isExc){
                    List<Long> couldAddPersonList = CalPersonHelper.getCouldAddPersonList(calTaskId);
                    // An archive id qualifies only if it appears in the task's list from
                    // CalPersonHelper.getCouldAddPersonList. For example, request [1,2,3] with
                    // qualifying [2,3,4] gives unenableFiles [1].
                    List<Long> unenableFiles = fileIdList.stream().filter(id -> !couldAddPersonList.contains(id)).collect(Collectors.toList());
                    if(unenableFiles.size() > 0){
                        // fileIdList is the same list object stored in addpersonParams. Removing
                        // ids here also removes them from what AddCalPersonAsyncTask receives, and
                        // the caller's list changes too.
                        fileIdList.removeAll(unenableFiles);
                    }
                    for(Long unenableFile:unenableFiles){
                        progress.getFailMap().put(unenableFile, ResManager.loadKDString("无符合添加条件的档案版本。", "ExcCalPersonF7List_1", "swc-hsas-formplugin", new Object[0]));
                    }
                    // All counts come from the fail map. With total 10, success 0 and 3 rejected
                    // archives, fail becomes 3, remain becomes 10 - 0 - 3 = 7 and finish becomes
                    // 3.
                    progress.setFail(progress.getFailMap().size());
                    progress.setRemain(progress.getTotal() - progress.getSuccess() - progress.getFail());
                    progress.setFinish(progress.getFailMap().size());
                    SWCAppCache.get("hsas").put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progress);

                }
                // Runs after the progress update, so the cached counts already include the
                // pre-rejected archives when the async task starts adding the rest.
                asyncService.execute(addpersonParams);
            } catch (Throwable e) {
                log.error("添加人员报错", e);
                throw new KDBizException(e, new ErrorCode("", e.toString()));
            }finally {
                CalPersonHelper.releaseLock(calTaskId, CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
                // The add-person log is written after the lock is released, whether or not the add
                // succeeded, and records whether this was an isExc add.
                AddCalPersonHelper.addAddPerosnLog(calTaskId, isExc);
            }
        });

        log.info("add calperson handle request end,calTaskId={}", calTaskId);

        return null;
    }


    /**
     * 添加历史名单
     * @param calTaskId 核算任务号
     * @param fileIdList 添加的档案号集合
     * @param startdate 查询人员的开始日期
     * @param enddate 查询人员的结束日期
     */
    @Override
    public String addHisCalPerson(Long calTaskId, List<Long> fileIdList, Date startdate, Date enddate) {
        // History adds use the same lock, progress entry and AddCalPersonAsyncTask as
        // addCalPerson. The isHis flag and the startdate and enddate range are placed in the
        // params map for that task.
        String error = CalPersonHelper.tryLock(calTaskId, CalPersonLockEnum.ADD);
        if(SWCStringUtils.isNotEmpty(error)){
            return error;
        }
        final CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
        progress.setTotal(fileIdList.size());
        progress.setStartDate(new Date());
        progress.setRemain(fileIdList.size());
        progress.setStatus(0);
        SWCAppCache.get("hsas").put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progress);

        Map<String, Object> addpersonParams = new HashMap<>(16);
        addpersonParams.put("calTaskId", calTaskId);
        addpersonParams.put("fileIdList", fileIdList);
        addpersonParams.put("isExc", Boolean.FALSE);
        addpersonParams.put("isHis", Boolean.TRUE);
        addpersonParams.put("startdate", startdate);
        addpersonParams.put("enddate", enddate);
        final RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("SALARYADDPERSON_POOL_ASYNC",()->{
            try {
                RequestContext.copyAndSet(ctx);
                CalPersonAddProgressInfo progress1 = SWCAppCache.get("hsas").get(CalPersonHelper.getAddPersonProgresKey(calTaskId), CalPersonAddProgressInfo.class);
                progress1.setPageSize(500);
                SWCAppCache.get("hsas").put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progress1);
                AddCalPersonAsyncTask asyncService = new AddCalPersonAsyncTask();
                // Rejection here is by business object. A requested id is dropped when its boid is
                // already among the archive boids on the task, so a different version of an
                // archive already listed is also refused.
                List<Long> notCouldAddFileList = CalPersonHelper.getFileIdsByTask(calTaskId);
                SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
                // Reads the boid of each requested id. An id with no hsas_salaryfile row yields no
                // record, so it is neither rejected nor counted as failed here.
                DynamicObjectCollection hisFiles = fileHelper.queryOriginalCollection("id,boid", new QFilter("id", "in", fileIdList).toArray());
                List<Long> unenableFiles = hisFiles.stream()
                        .filter(hisFile -> notCouldAddFileList.contains(hisFile.getLong("boid")))
                        .map(file -> file.getLong("id"))
                        .collect(Collectors.toList());
                if(!unenableFiles.isEmpty()){
                    // Removes ids from the list shared with the async task, so only archives not
                    // yet on the task are added. Each removed id gets the duplicate-person message
                    // in the fail map.
                    fileIdList.removeAll(unenableFiles);
                }
                for(Long unenableFile:unenableFiles){
                    progress1.getFailMap().put(unenableFile, ResManager.loadKDString("已存在人员，不可重复添加。",
                            "HSCSCalPersonService_4", "swc-hscs-mservice", new Object[0]));
                }
                progress1.setFail(progress1.getFailMap().size());
                progress1.setRemain(progress1.getTotal() - progress1.getSuccess() - progress1.getFail());
                progress1.setFinish(progress1.getFailMap().size());
                SWCAppCache.get("hsas").put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progress1);

                asyncService.execute(addpersonParams);
            } catch (Throwable e) {
                log.error("添加人员报错", e);
                throw new KDBizException(e, new ErrorCode("", e.toString()));
            }finally {
                CalPersonHelper.releaseLock(calTaskId, CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
                // The log records false for isExc because history adds are always passed on as
                // non-special adds.
                AddCalPersonHelper.addAddPerosnLog(calTaskId, Boolean.FALSE);
            }
        });
        return null;
    }

    /**
     * 根据fileId添加核算名单
     * @param calTaskId 薪资核算任务id
     * @param fileIdList 档案id
     * @return 核算名单id
     */
    @Override
    public List<Long> addCalPersonForApi(Long calTaskId, List<Long> fileIdList, Boolean updateExistPerson, Boolean excAdd){
        List<Long> personIdList = new ArrayList<>(fileIdList.size());
        log.info("taskId:{},fileIdList:{}", calTaskId, fileIdList);
        // 过滤已存在的名单
        Map<Long, Long> existPersonFileIdMap = AddCalPersonHelper.assembleExistFileIdList(calTaskId, fileIdList);
        log.info("existPersonFileIdMap:{}",existPersonFileIdMap);
        // The helper's map is keyed by existing person id, with the archive id as value, as the
        // loop below uses it. An empty fileIdList after that call is taken to mean every requested
        // archive already has a person. The method returns early in that case only when
        // updateExistPerson is false. When it is true, the method continues so that uncalculated
        // persons can be re-added below. Both Boolean flags are unboxed, so null throws.
        if(fileIdList.size() == 0 && !updateExistPerson){ //本次添加的档案为已存在人员
            return existPersonFileIdMap.keySet().stream().collect(Collectors.toList());
        }
        if(existPersonFileIdMap.size() > 0){
            if(updateExistPerson){ //若需要更新已添加的人员
                List<Long> waitDelPersonIdList = new ArrayList<>(existPersonFileIdMap.size());
                // 将已获取的未计算的人员id 和 档案id 拆开，对于未计算的人员删除名单并重新添加入队列，对于已计算的人员，直接获取名单id返回
                List<Long> uncalPerson = AddCalPersonHelper.getUncalPerson(existPersonFileIdMap.keySet());
                // Example: existing persons p1→f1 and p2→f2, with only p1 uncalculated. p1 is
                // deleted and f1 is appended to fileIdList to be added again, while p2 goes
                // straight into the result list.
                for (Map.Entry<Long, Long> entry : existPersonFileIdMap.entrySet()) {
                    Long personId = entry.getKey();
                    // 未计算的名单放入待删除集合，档案重新加入添加队列
                    if (uncalPerson.contains(personId)) {
                        waitDelPersonIdList.add(personId);
                        fileIdList.add(entry.getValue());
                    }
                    // 已计算的名单直接放入结果名单
                    else {
                        personIdList.add(personId);
                    }
                }
                // 删除待删除人员名单
                deleteExistPerson(calTaskId, waitDelPersonIdList);
            } else{  //不需要更新已添加人员则直接放入结果名单集合
                personIdList.addAll(existPersonFileIdMap.keySet());
            }
        }
        // 查询核算任务
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Loads the raw task row with the columns from getTaskSelectProp. The special-add branch
        // needs its startdate and enddate.
        DynamicObject taskObj = taskHelper.queryOriginalOne(getTaskSelectProp(), calTaskId);
        // 查询档案id
        List<Long> salaryFileVidList;
        // Special adds skip the rule lookup. Archives are checked against status, group,
        // permission and holds, and the latest valid version of each is used.
        if(excAdd){
            // 获取可以添加的档案id集合 （未在名单中 && 已审核 && 在核算组内 && 权限）
            List<Long> validSalaryFileIdList = assembleValidSalaryFileId(calTaskId);
            // Intersects the task's valid archives with the request. For example, valid [1,2,5]
            // and requested [2,5,7] leave [2,5]. If the intersection is empty, the method returns
            // the existing-person results without adding or refreshing anything.
            validSalaryFileIdList.removeIf(single -> !fileIdList.contains(single));
            if(SWCListUtils.isEmpty(validSalaryFileIdList)){
                log.info("可添加的档案集合为空");
                return personIdList;
            }
            // 过滤冻结档案
            validSalaryFileIdList = filterOnHold(taskObj.getDate("enddate"), validSalaryFileIdList);
            // 获取可以添加的档案版本 = 档案id + 生效日期最近 + 有效版本 + 档案计算状态为计算
            salaryFileVidList = getEXCFileVids(taskObj, validSalaryFileIdList);
        } else {
            // 按规则添加
            salaryFileVidList = CalPersonHelper.getSalaryFileHisByRule(calTaskId, new HashSet<>(fileIdList));
        }
        log.info("salaryFileVidList:{}", salaryFileVidList);
        // salaryFileVidList 拆分为 500
        List<List<Long>> partitions = Lists.partition(salaryFileVidList, 500);
        log.info("addCalPersonForApi.partitions.size:{}", partitions.size());
        List<Future<List<Long>>> futureList=new ArrayList<>(partitions.size());
        CountDownLatch countDownLatch = new CountDownLatch(partitions.size());
        List<AddCalPersonForApiTask> taskList=new ArrayList<>(partitions.size());
        for (List<Long> partition : partitions) {
            // Each task receives the shared latch and the RequestContext of the calling thread.
            AddCalPersonForApiTask task = new AddCalPersonForApiTask(countDownLatch, calTaskId, partition, RequestContext.get());
            taskList.add(task);
        }
        try {
            // invokeAll blocks until every submitted task has completed, normally or by exception.
            // The latch wait afterwards is a further bound of 60 minutes. With no parts, the latch
            // starts at zero and await returns true at once.
            List<Future<List<Long>>> futures = addPersonExecutorService.invokeAll(taskList);
            futureList.addAll(futures);
            boolean await = countDownLatch.await(60, TimeUnit.MINUTES);
            // Person ids from the futures are appended to personIdList only when the latch reached
            // zero within the wait.
            if (await) {
                // 获取返回，并组装
                dealCalPersonIdList(personIdList, futureList);
            }
            // After adding, the task's list is refreshed synchronously with type updateandadd and
            // an empty selection. The asynchronous getCalRefreshList entry point makes the same
            // call with false as the last argument.
            RefreshCalPersonService refreshCalPersonService = new RefreshCalPersonService();
            // 更新名单
            refreshCalPersonService.getCalRefreshList(calTaskId,new ArrayList<>(0),"updateandadd",true);
        } catch (Exception exception) {
            log.error("api 添加核算名单失败", exception);
            // Any failure, including one rethrown from a future in dealCalPersonIdList, is wrapped
            // in a KDBizException, so the caller receives no partial id list.
            throw new KDBizException(exception, new ErrorCode("", exception.toString()));
        }
        return personIdList;
    }

    /**
     * Removes the given persons through AddCalPersonHelper in this order: the person records,
     * their marks, their proration archive data and their cover data. Last, it recounts the task's
     * persons so the stored count reflects the deletions.
     */
    private void deleteExistPerson(Long calTaskId, List<Long> waitDelPersonIdList) {
        AddCalPersonHelper personHelper = new AddCalPersonHelper();
        // 删除名单
        personHelper.delCalPerson(waitDelPersonIdList);
        // 删除名单标识
        personHelper.delCalPersonAndDelCalPersonMark(calTaskId, waitDelPersonIdList);
        // 删除调算薪档案信息
        personHelper.deleteProration(waitDelPersonIdList);
        // 清除数据
        personHelper.cleanPersonCoverData(waitDelPersonIdList);
        // 更新薪资核算任务的人数
        personHelper.updatePersonCount(calTaskId);
    }

    /**
     * Reads each future in submission order and appends its ids. The first failing future stops
     * the loop with a KDBizException carrying the cause's message, and ids from earlier futures
     * stay in personIdList.
     */
    private void dealCalPersonIdList(List<Long> personIdList, List<Future<List<Long>>> futureList) {
        futureList.forEach(future -> {
            try {
                List<Long> result = future.get();
                personIdList.addAll(result);
            } catch (Exception exception) {
                log.info("dealCalPersonIdList Error:", exception);
                throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
            }
        });
    }



    /**
     * Takes the UPDATE lock, then schedules a refresh job on UPDATE_POOL_ASYNC. The job merges the
     * id map from UpdateCalPersonHelper.getRefreshIdMap, built from the add, update and delete
     * archive lists, into the params. Returns null, or the lock error without scheduling. Failures
     * inside the job are only logged.
     */
    @Override
    public String updateCalPerson(Long calTaskId, List<Long> addFileIdList, List<Long> delFileIdList, List<Long> updateFileIdList) {
        String error = CalPersonHelper.tryLock(calTaskId, CalPersonLockEnum.UPDATE);

        if (SWCStringUtils.isNotEmpty(error)) {
            return error;
        }
        log.info("refresh calperson handle request start,calTaskId={}", calTaskId);
        Map<String, Object> refreshPersonParams = new HashMap<>(16);
        refreshPersonParams.put("calTaskId", calTaskId);


        ThreadPools.executeOnce("UPDATE_POOL_ASYNC",()-> {
            try {
                Map<String, Object> refreshListParams = UpdateCalPersonHelper.getRefreshIdMap(calTaskId, addFileIdList, updateFileIdList, delFileIdList);
                refreshPersonParams.putAll(refreshListParams);
                RefreshCalPersonTask asyncService = new RefreshCalPersonTask();
                asyncService.execute(refreshPersonParams);
            } catch (Exception e) {
                log.error("更新人员报错", e);
            }
        });

        log.info("refresh calperson handle request end,calTaskId={}", calTaskId);

        return null;
    }

    /**
     * Schedules the refresh for the selected ids and refresh type and returns null right away. The
     * job name contains the task id, so each task gets its own job name.
     */
    @Override
    public String getCalRefreshList(Long calTaskId, List<Long> selectIds, String refreshType) {
        log.info("get calPersonRefreshList handle request start,calTaskId={}", calTaskId);
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("SALARYREFRESHPERSON_POOL_ASYNC" + calTaskId, () -> {
            try {
                RequestContext.copyAndSet(ctx);

                RefreshCalPersonService refreshCalPersonService = new RefreshCalPersonService();
                refreshCalPersonService.getCalRefreshList(calTaskId,selectIds, refreshType,false);
            } catch (Exception exception) {
                // On failure, the refresh progress in the cachekey_hsas_calperson_refresh cache is
                // forced to 100 with status 2, the same status addCalPersonForPrePeriodCompare
                // writes on failure. A poller of this task's refresh key then sees the run as
                // finished.
                ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
                final CalPersonRefreshProgressInfo progressInfo = appCache.get(CalPersonHelper.getRefreshPersonProgresKey(calTaskId),
                        CalPersonRefreshProgressInfo.class);
                progressInfo.setProgress(100);
                progressInfo.setStatus(2);
                appCache.put(CalPersonHelper.getRefreshPersonProgresKey(calTaskId),progressInfo);
                log.error("获取更新列表失败",exception);
            }
        });
        log.info("add calperson handle request end,calTaskId={}", calTaskId);
        return null;
    }


    /**
     * Synchronous add that returns person ids for the requested archives. A lock failure returns
     * an empty list, not an error. The task's type picks the mode: tasktype "0" is handled as a
     * special add, and any other value goes by rule.
     */
    @Override
    public List<Long> addPerson(Long calTaskId, List<Long> fileIdList) {
        log.info("taskId:{},fileIdList:{}", calTaskId, fileIdList);
        String error = CalPersonHelper.tryLock(calTaskId, CalPersonLockEnum.ADD);
        // 上锁失败，返回空名单
        if (SWCStringUtils.isNotEmpty(error)) {
            return new ArrayList<>(10);
        }
        // 过滤已存在的名单
        Map<Long, Long> existPersonFileIdMap = AddCalPersonHelper.assembleExistFileIdList(calTaskId, fileIdList);
        log.info("existPersonFileIdMap:{}",existPersonFileIdMap);
        // When every requested archive already has a person, their person ids are returned at once
        // and nothing is added.
        if(fileIdList.size() == 0){ //本次添加的档案为已存在人员
            CalPersonHelper.releaseLock(calTaskId, CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
            return existPersonFileIdMap.keySet().stream().collect(Collectors.toList());
        }
        // 查询核算任务
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne(getTaskSelectProp(), calTaskId);
        // 获取任务类型
        String taskType = task.getString("tasktype");
        // 任务类型为0时按特殊任务方式添加
        Boolean isExc = SWCStringUtils.equals("0", taskType) ? Boolean.TRUE : Boolean.FALSE;
        // 查询档案id
        List<Long> salaryFileVidList;
        // Same special-add filtering as addCalPersonForApi: valid archives intersected with the
        // request, holds filtered against the task end date, then the latest valid version of each
        // archive.
        if (isExc) {
            // 获取可以添加的档案集合 （未在名单中 && 已审核 && 在核算组内 && 权限）
            List<Long> validSalaryFileIdList = assembleValidSalaryFileId(calTaskId);
            validSalaryFileIdList.removeIf(single -> !fileIdList.contains(single));
            if(SWCListUtils.isEmpty(validSalaryFileIdList)){
                log.info("可添加的档案集合为空");
                CalPersonHelper.releaseLock(calTaskId, CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
                return new ArrayList<>(0);
            }
            // 过滤冻结档案
            validSalaryFileIdList = filterOnHold(task.getDate("enddate"), validSalaryFileIdList);
            // 获取可以添加的档案版本 = 档案id + 生效日期最近 + 有效版本 + 档案计算状态为计算
            salaryFileVidList = getEXCFileVids(task, validSalaryFileIdList);
        } else {
            log.info("matchSalaryFileVIdList.fileIdList:{}", fileIdList);

            salaryFileVidList = CalPersonHelper.getSalaryFileHisByRule(calTaskId, new HashSet<>(fileIdList));
        }
        // 执行添加名单
        CalAddPersonService service = new CalAddPersonService(task, salaryFileVidList, new HashMap<>(0), true);
        // CalAddPersonService adds the resolved versions synchronously through batchAddCalPerson,
        // marked as special or not from the task type.
        service.setExc(isExc);
        // After the batch, the task's person count is updated and the ADD lock is released on this
        // thread. The result is queried again from hsas_calperson by task and the archive ids left
        // in fileIdList.
        service.batchAddCalPerson();
        // 更新人数
        PayrollTaskHelper.updateCalpayrollTaskPersonCount(calTaskId);
        //解锁
        CalPersonHelper.releaseLock(calTaskId, CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
        // 返回新增成功的名单
        return getCalPersonIdsByTaskAndSalaryFile(calTaskId, fileIdList);
    }

    /**
     * Picks one version id per archive. A version qualifies when it belongs to one of the
     * archives, passes the history-version filter, has a valid data status, has paystatus 1, has
     * an audited parent archive and has a validity period overlapping the task's dates.
     */
    private List<Long> getEXCFileVids( DynamicObject taskDy,List<Long> validSalaryFileIdList) {
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // boid + 有效版本 + 计算状态为计算
        QFilter filter = new QFilter("boid", "in", validSalaryFileIdList);
        BaseDataHisHelper.addHisVerFilter(filter);
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        filter.and("paystatus", "=", "1");
        filter.and("salaryfile.status", "=", "C");
        filter.and(getDateFilter(taskDy.getDate("startdate"),taskDy.getDate("enddate"))); // 任务日期在生效日期和失效日期之内
        // boid ，档案id集合
        Set<Long> fileIds = new HashSet<>(validSalaryFileIdList.size());
        // 保存版本id
        List<Long> fileVids = new ArrayList<>(validSalaryFileIdList.size());
        // Sorting by boid ascending, then bsed descending, puts each archive's latest-starting
        // version first, and the Set keeps only that first row. For example, if archive 7 has
        // versions starting 1 Mar and 1 Jan, only the 1 Mar id is kept.
        try (DataSet dataSet = fileHelper.queryDataSet("getSalaryFileVid",
                "id,boid,bsed", filter.toArray(),
                "boid asc,bsed desc")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // 同一档案（boid）仅取生效日期最近的一条
                // eg: 生效日期T-2 和 生效日期T-1，仅拿取 生效日期T-1 的那一条
                if (fileIds.add(row.getLong("boid"))) {
                    fileVids.add(row.getLong("id"));
                }
            }
            // Ids come back in boid order. Archives with no matching version are absent, not
            // reported.
            return fileVids;
        } catch (Exception exception) {
            log.error("getSalaryFileVid error", exception);
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        }
    }
    
    /**
     * Builds an overlap test between a version's bsed..bsled span and the given start..end, where
     * a null bsled means the version never ends. For example, a task from 1 to 31 Jan matches a
     * version from 15 Jan with no end and one from 1 Dec to 5 Jan, but not one starting 1 Feb.
     */
    private static QFilter getDateFilter(Date startDate, Date endDate) {
        QFilter bsledFilter = new QFilter("bsled", ">=", startDate);
        QFilter filter = new QFilter("bsed", "<=", endDate);
        bsledFilter.or(QFilter.isNull("bsled"));
        filter.and(bsledFilter);
        return filter;
    }

    /**
     * 过滤冻结档案
     */
    private List<Long> filterOnHold(Date taskEndDate,List<Long> fileIds) {
        // The result is built in a set, so duplicates in fileIds collapse and the returned order
        // is the set's, not the input's.
        Set<Long> retSalaryFileIdSet = new HashSet<>(fileIds.size());
        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdfile");
        QFilter filter = new QFilter("salaryfile.id",
                "in", fileIds);
        DynamicObjectCollection onHoldFileDyArr = onHoldFileHelper.queryOriginalCollection("salaryfile.id,status,startdate,isallowcal", filter.toArray(), "createtime asc");
        // With no hold records at all, the input list itself is returned unchanged, keeping its
        // order and duplicates.
        if (onHoldFileDyArr == null || onHoldFileDyArr.size() == 0) {
            return fileIds;
        }
        // 档案冻结记录按档案id归类
        Map<Long, List<DynamicObject>> onHoldMap = new HashMap<>(16);
        // Groups the records per archive in the query's createtime ascending order. The order
        // matters below, because later records can undo what earlier ones decided.
        for (DynamicObject onHoldFileObj : onHoldFileDyArr) {
            Long salaryFileId = onHoldFileObj.getLong("salaryfile.id");
            List<DynamicObject> onHoldFileList = onHoldMap.get(salaryFileId);
            if (onHoldFileList == null) {
                onHoldFileList = new ArrayList<>(10);
            }
            onHoldFileList.add(onHoldFileObj);
            onHoldMap.put(salaryFileId, onHoldFileList);
        }

        // 遍历传入的档案id
        for (Long salaryFileId : fileIds) {
            List<DynamicObject> onHoldFileList = onHoldMap.get(salaryFileId);
            // 无冻结记录的档案直接视为可添加
            if (onHoldFileList == null || onHoldFileList.size() == 0) {
                retSalaryFileIdSet.add(salaryFileId);
                continue;
            }
            // Records are applied oldest first, and each one may add or remove the archive, so the
            // last deciding record wins. For example, a released record followed by an on-hold
            // record starting before the task end leaves the archive out. An archive whose records
            // all have other statuses or null start dates is never added, so it is excluded.
            for (DynamicObject onHoldFileObj : onHoldFileList) {
                String isAllowCal = onHoldFileObj.getString("isallowcal");
                // isallowcal "1" lets the record allow calculation outright, so the archive is
                // added without checking status or dates.
                if (SWCStringUtils.equals(isAllowCal, "1")) {
                    retSalaryFileIdSet.add(salaryFileId);
                    continue;
                }

                // A status of a single space, or the release status, counts as not on hold.
                String status = onHoldFileObj.getString("status");
                // 档案冻结记录为  未冻结  或者  已释放,视为无冻结
                if (SWCStringUtils.equals(status, " ") || SWCStringUtils.equals(status, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())) ) {
                    retSalaryFileIdSet.add(salaryFileId);
                    continue;
                }

                // 档案冻结状态为 已冻结  和 已停发  或者  已复发
                if (SWCStringUtils.equals(status, String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode())) //冻结态--- 冻结后是否能生效要与冻结发薪日比较
                        || SWCStringUtils.equals(status, String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()))
                        || SWCStringUtils.equals(status, String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()))) {
                    Date startDate = onHoldFileObj.getDate("startdate");
                    // 冻结发薪日为空时不处理该记录
                    if (startDate == null) {
                        continue;
                    }
                    // Both dates are moved to 23:59:59, so only calendar days are compared. The
                    // archive stays addable only if the hold starts after the task's end date. For
                    // example, with a task ending 31 Jan, a hold from 1 Feb keeps the archive and
                    // a hold from 31 Jan drops it.
                    startDate = HandleProrationHelper.replaceDateTime(startDate, "23:59:59");
                    taskEndDate = HandleProrationHelper.replaceDateTime(taskEndDate, "23:59:59");
                    if (startDate.getTime() > taskEndDate.getTime()) {
                        retSalaryFileIdSet.add(salaryFileId);
                    } else {
                        retSalaryFileIdSet.remove(salaryFileId);
                    }
                }
            }
        }
        return new ArrayList<>(retSalaryFileIdSet);
    }



    /**
     * 组织可以添加的档案ID 集合
     *
     * @return 档案id集合
     */
    private List<Long> assembleValidSalaryFileId(Long calTaskId) {

        // Collects the candidate archives for a special add. An archive qualifies when it is
        // audited (status C), its boid is not already on the task, it is in the task's payroll
        // group under the current-history filter, and it is within the current user's data
        // permission on hsas_salaryfile.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = helper.queryOriginalOne("payrollgroup.id,taskstatus,startdate,enddate", calTaskId);
        // 排除已存在名单中的档案ID
        List<Long> fileIdsByTask = CalPersonHelper.getFileIdsByTask(calTaskId);
        List<QFilter> filterList = new ArrayList<>(10);
        QFilter fileIdsByTaskFilter = new QFilter("boid", "not in", fileIdsByTask);
        // 获取档案在发放薪资核算组范围内
        QFilter payrollGroupFilter = new QFilter("payrollgroup", "=", task.getLong("payrollgroup.id"));
        BaseDataHisHelper.addHisCurrFilter(payrollGroupFilter);
        // 数据权限
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(RequestContext
                .get().getCurrUserId(), "/UHMBBGZQ65X", "hsas_salaryfile",
                "47150e89000000ac");
        // A null permission result adds the condition 1 = 2, which no row satisfies, so nothing
        // qualifies. An empty list adds no restriction at all.
        if (authorizedDataRuleQFilter == null) {
            filterList.add(new QFilter("1", "=", 2));
        } else if (!authorizedDataRuleQFilter.isEmpty()) {
            filterList.addAll(authorizedDataRuleQFilter);
        }
        QFilter statusFilter = new QFilter("status", "=", "C");
        filterList.add(statusFilter);
        filterList.add(fileIdsByTaskFilter);
        filterList.add(payrollGroupFilter);

        // 获取薪酬档案
        helper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObjectCollection salaryFileObjs = helper.queryOriginalCollection("id", filterList.toArray(new QFilter[]{}));
        if (SWCListUtils.isEmpty(salaryFileObjs)) {
            return new ArrayList<>(0);
        }
        return salaryFileObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Looks up calculation person ids on a task, limited to the given archive ids. The query has
     * no sort, and the result is empty when nothing matches.
     */
    public List<Long> getCalPersonIdsByTaskAndSalaryFile(Long taskId, List<Long> salaryFileIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask", "=", taskId);
        filter.and("salaryfile.id", "in", salaryFileIdList);
        DynamicObjectCollection datas = helper.queryOriginalCollection("id", new QFilter[]{filter});
        return datas.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Column list used when addCalPersonForApi and addPerson load the task. addPerson reads
     * tasktype, and getEXCFileVids and filterOnHold read startdate and enddate from the loaded
     * object, so these columns must stay listed.
     */
    private String getTaskSelectProp(){
        return "id,tasktype,startdate,enddate,calrulev.id,payrolldate,period,period.id,period.name,paydate,exratedate,calfrequency.id," +
                "calcount,payrollgroup.id,payrollgroupv.id,payrollgroupv.islssuepayslip,ishandleproration,payrollscene.id";
    }


    /**
     * 根据档案id、核算日期和薪资核算组，获取每个档案所属的薪酬场景id
     * @param params 包含 fileIds、calDate、payRollGroupId
     * @return 档案id及其场景id集合
     */
    @Override
    public Map<String, Object> getFileScenes(Map<String, Object> params) {
        // Every failure in this method is caught and returned as a failed BaseResult map carrying
        // the message. This covers the parameter checks, a missing group or group version, and a
        // disabled group. Values of the wrong type in params fail the unchecked casts and end in
        // the same failure map.
        try {
            // 获取档案id
            List<Long> fileIds = (List<Long>) params.get("fileIds");
            // 获取核算日期
            Date calDate = (Date) params.get("calDate");
            // 获取工资薪金组id
            Long payRollGroupId = (Long) params.get("payRollGroupId");
            // 校验参数
            checkparams(fileIds, calDate, payRollGroupId);

            //1. 获取工资薪金组
            DynamicObject group =  queryPayRollGroup(payRollGroupId);
            //2. 按照核算日期获取工资薪金组版本
            DynamicObject groupv = queryPayRollGroupv(calDate, payRollGroupId);

            // 结果数据，记录每个档案的场景id
            Map<Long, Map<String, Object>> resultDataList = new HashMap<>(fileIds.size());
            // This check runs after both queries. A missing group and a missing group version give
            // the same "version not found" message.
            if(group == null || groupv==null) {
                throw new KDBizException(ResManager.loadKDString("未找到薪酬核算组版本。",
                        "HSCSCalPersonService_2", "swc-hscs-mservice", new Object[0]));
            }
            // An enable value of "0" marks the group as disabled.
            if(SWCStringUtils.equals("0",group.getString("enable"))) {
                throw new KDBizException(ResManager.loadKDString("薪资核算组已被禁用。","HSCSCalPersonService_3","swc-hscs-mservice", new Object[0]));
            }


            //3. 需要遍历的档案id = 传入的档案id ∩ 工资薪金组下的档案
            SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
            QFilter qFilter = new QFilter("boid", "in", fileIds);
            qFilter.and("payrollgroup", "=", payRollGroupId);
            // 当前版本
            qFilter.and("iscurrentversion", "=", Boolean.TRUE);
            // 已审核
            qFilter.and("status", "=", "C");
            DynamicObjectCollection files = fileHelper.queryOriginalCollection("boid", qFilter.toArray());
            // fileIds is narrowed to archives whose current audited version is in the group. For
            // example, requested [1,2,3] with only 1 and 3 in the group leaves [1,3], and later
            // steps see only these.
            fileIds = files.stream().map(o1 -> o1.getLong("boid")).collect(Collectors.toList());



            //4.1 获取工资薪金组版本下所有启用的场景
            DynamicObjectCollection payrollsceneentryColl = groupv.getDynamicObjectCollection("payrollsceneentry");
            // Scenes come from the group version's scene entries. Only those also enabled in
            // hsas_payrollscene go on to the period lookup.
            List<Long> sceneIds = payrollsceneentryColl.stream().map(o1 -> o1.getLong("payrollscene.id")).collect(Collectors.toList());

            SWCDataServiceHelper sceneHelper = new SWCDataServiceHelper("hsas_payrollscene");
            QFilter sceneFilter = new QFilter("id", "in", sceneIds);
            sceneFilter.and("enable","=","1");
            DynamicObjectCollection scenes = sceneHelper.queryOriginalCollection("id,periodtype.id,sourcevid,country.id,callistrule.id,groupcontent", sceneFilter.toArray());

            // 4.2 获取期间
            // 筛选条件为：期间类型 IN (场景的期间类型ID) AND 开始日期 <= 核算日期 AND 结束日期 >= 核算日期
            SWCDataServiceHelper periodHelper = new SWCDataServiceHelper("hsbs_calperiod");
            List<Long> periodtypeIds = scenes.stream().map(o1 -> o1.getLong("periodtype.id")).collect(Collectors.toList());
            // 按照计算日期存在范围内过滤
            QFilter periodTypeFilter = new QFilter("periodtypeid", "in", periodtypeIds);
            periodTypeFilter.and("startdate","<=",calDate);
            periodTypeFilter.and("enddate",">=",calDate);
            DynamicObjectCollection calperiods = periodHelper.queryOriginalCollection("id,periodtypeid,startdate,enddate,ratedate,paydate,perioddate,periodyear",periodTypeFilter.toArray(),"periodtypeid,startdate desc");
            // Rows are ordered by period type, then by start date descending, and the merge keeps
            // the first row. Each period type therefore maps to the period containing calDate with
            // the latest start. For example, of two such periods starting 1 Jan and 15 Jan, the 15
            // Jan one is kept.
            Map<Long,DynamicObject> periodMap = calperiods.stream().collect(Collectors.toMap(o1 -> o1.getLong("periodtypeid"), o1 -> o1, (x, y) -> x));

            // 5. 获取场景中的档案范围，key为场景id，值为档案id集合
            Map<Long, List<Long>> sceneFileIdMap = new HashMap<>(16);
            // 循环进去场景，再从保存好的期间集合中获取值
            for(DynamicObject scene : scenes) {
                long periodtypeId = scene.getLong("periodtype.id");
                long sceneId = scene.getLong("id");
                DynamicObject period = periodMap.get(periodtypeId);
                // 业务数据不全，不进行后续获取
                if (period == null) {
                    continue;
                }
                // 获取场景中的档案id
                getScenceFile(fileIds, payRollGroupId, fileHelper, sceneFileIdMap, scene, periodtypeId, sceneId, period);
            }

            // 6. 将筛选出的档案id集合和场景id对象，重新组装，key是档案id，value是MAP
            // 【key：sceneId，value：档案集合】  ---- 组装成【key：档案id， value：场景名单】
            for(Map.Entry<Long, List<Long>> entry : sceneFileIdMap.entrySet()) {
                // Inverts scene→archives into archive→scenes. For example, scene A {f1,f2} and
                // scene B {f2} give f1 with [A] and f2 with [A,B]. Archives in no scene are
                // absent, and the order follows HashMap iteration.
                Long sceneId = entry.getKey();
                List<Long> sceneFileIds = entry.getValue();
                for(Long fileId : sceneFileIds) {
                    Map<String, Object> fileSceneMap = resultDataList.computeIfAbsent(fileId, o1 -> new HashMap<>(16));
                    fileSceneMap.put("fileId", fileId);
                    List<Long> senceIds = (List<Long>) fileSceneMap.computeIfAbsent("senceIds", o1 -> new ArrayList<>(10));
                    senceIds.add(sceneId);

                }
            }

            // On success, the per-archive maps, each holding fileId and senceIds, are wrapped in a
            // BaseResult with INFO status.
            return BaseResult.success(new ArrayList<>(resultDataList.values())).ofStatus(ResultStatusEnum.INFO.getCode())
                    .toMap(true);
        } catch (Exception e) {
            log.error("getFileScenes Error:", e);
            return BaseResult.fail(e.getMessage()).toMap(false);
        }
    }

    /**
     * 获取场景下的所有的档案id集合
     * @param fileIds fileIds
     * @param payRollGroupId payRollGroupId
     * @param fileHelper fileHelper
     * @param sceneFileIdMap 存储场景id，和对应的档案集合
     * @param scene 场景的数据值
     * @param periodtypeId 期间类型id
     * @param sceneId 场景id
     * @param period 期间
     */
    private void getScenceFile(List<Long> fileIds, Long payRollGroupId, SWCDataServiceHelper fileHelper, Map<Long, List<Long>> sceneFileIdMap, DynamicObject scene, long periodtypeId, long sceneId, DynamicObject period) {
        // Fills a CalPayRollTaskVO describing a calculation task for this scene and period, so
        // CalPersonHelper.getSalaryFileHisByRule can be applied without a stored task. The tracker
        // is set to the current user.
        CalPayRollTaskVO taskVO = new CalPayRollTaskVO();
        taskVO.setEnddate(period.getDate("enddate"));
        taskVO.setStartdate(period.getDate("startdate"));
        taskVO.setPeriodId(period.getLong("id"));
        taskVO.setPayrollgroupId(payRollGroupId);
        taskVO.setPayrollsceneId(sceneId);
        taskVO.setPayrollsceneVid(scene.getLong("sourcevid"));
        taskVO.setExratedate(period.getDate("ratedate"));
        taskVO.setPaydate(period.getDate("paydate"));
        taskVO.setCountryId(scene.getLong("country.id"));
        taskVO.setTrackerId(RequestContext.get().getCurrUserId());
        taskVO.setRuleId(scene.getLong("callistrule.id"));
        taskVO.setPeriodTypeId(periodtypeId);
        // 设置组内容
        String groupcontent = scene.getString("groupcontent");
        // groupcontent is parsed as a JSON list of SceneGroupVO. A malformed value throws here and
        // ends in getFileScenes' failure result.
        List<SceneGroupVO> sceneGroupVOS = JSON.parseObject(groupcontent,new TypeReference<List<SceneGroupVO>>() {});
        taskVO.setGroups(sceneGroupVOS);
        Date payRollDate = period.getDate("perioddate");
        // The payroll month comes from perioddate and the year from periodyear, both read through
        // SWCDateTimeUtils.
        int month = SWCDateTimeUtils.getMonth(payRollDate);
        taskVO.setPayrollmonth(month);
        taskVO.setPayrollyear(SWCDateTimeUtils.getYear(period.getDate("periodyear")));
        // 通过档案id+场景属性，获取档案版本id集合
        List<Long> salaryfilevid = CalPersonHelper.getSalaryFileHisByRule(new HashSet<>(fileIds), taskVO);
        // 此场景下的档案id集合
        List<Long> salaryFileIds = new ArrayList<>(salaryfilevid.size());
        // The rule lookup returns version ids, which are mapped back to boids so the scene's list
        // holds archive ids comparable with fileIds. An empty lookup still stores an empty list
        // for the scene.
        if(!salaryfilevid.isEmpty()) {
            // 获取档案id
            DynamicObjectCollection fileColl = fileHelper.queryOriginalCollection("id,boid", new QFilter("id", "in", salaryfilevid).toArray());
            fileColl.forEach(o1 -> salaryFileIds.add(o1.getLong("boid")));
        }
        sceneFileIdMap.put(sceneId, salaryFileIds);
    }

    /**
     * 获取工资薪金组版本
     * @param calDate 核算日期
     * @param payRollGroupId 工资薪金组id
     */
    private DynamicObject queryPayRollGroupv( Date calDate, Long payRollGroupId) {
        // Selects a non-current history version with a valid data status whose bsed..bsled span
        // contains calDate. The caller treats a null result as "not found".
        SWCDataServiceHelper groupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter filter = new QFilter("boid","=",payRollGroupId);
        filter.and("bsed","<=",calDate);
        filter.and("bsled",">=",calDate);
        filter.and("iscurrentversion","=",Boolean.FALSE);
        filter.and("datastatus","in",SWCHisBaseConstants.getValidStatus());

        return groupHelper.queryOne("id,boid,payrollsceneentry.payrollscene", filter.toArray());
    }

    /**
     * 获取工资薪金组
     * @param payRollGroupId 工资薪金组id
     */
    private DynamicObject queryPayRollGroup(Long payRollGroupId) {
        // Reads the group's own row by id to get its enable flag. The caller handles a null
        // result.
        SWCDataServiceHelper groupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter filter = new QFilter("id","=",payRollGroupId);
        return groupHelper.queryOne("id,enable", filter.toArray());
    }

    /**
     * 校验入参数
     */
    private void checkparams(List<Long> fileIds, Date calDate, Long payRollGroupId) {
        // Checks run in this order: fileIds, calDate, payRollGroupId. The message names the first
        // missing field. More than 1000 archive ids is rejected, while exactly 1000 passes.
        if(SWCListUtils.isEmpty(fileIds)) {
            throw new KDBizException(ResManager.loadKDString("字段“{0}”不能为空。","HSCSCalPersonService_0","swc-hscs-mservice", new Object[]{"fileIds"}));
        }
        if(calDate==null) {
            throw new KDBizException(ResManager.loadKDString("字段“{0}”不能为空。","HSCSCalPersonService_0","swc-hscs-mservice", new Object[]{"calDate"}));
        }
        if(payRollGroupId == null) {
            throw new KDBizException( ResManager.loadKDString("字段“{0}”不能为空。","HSCSCalPersonService_0","swc-hscs-mservice", new Object[]{"payRollGroupId"}));
        }
        if(fileIds.size()>1000) {
            throw new KDBizException(ResManager.loadKDString("非法入参：档案数量应小于或等于1000个。","HSCSCalPersonService_1","swc-hscs-mservice", new Object[0]));
        }
    }
    /**
     * Delegates straight to AddCalPersonHelper with no lock and no progress entry. addFileVids are
     * version ids, while delFileBoids are archive business ids.
     */
    @Override
    public void addAndDelPerson(Long calTaskId, List<Long> addFileVids, List<Long> delFileBoids) {
        AddCalPersonHelper helper = new AddCalPersonHelper();
        helper.addAndDelPerson(calTaskId, addFileVids, delFileBoids);
    }

    /**
     * 核算上期对比
     * @param calTaskId 薪资核算任务id
     * @param opType 操作类型
     * @return 进度key
     */
    @Override
    public String compareCurrentPeriodDiff(Long calTaskId,String opType) {
        // Uses the request's trace id as the progress key and returns it right away, so the caller
        // can poll the comparison. The job name includes the task id, and failures inside the job
        // are only logged.
        log.info("compareCurrentPeriodDiff start,calTaskId = {}",calTaskId);
        RequestContext ctx = RequestContext.get();
        String progressKey = RequestContext.get().getTraceId();
        ThreadPools.executeOnce("COMPARECURRENTPERIODDIFF_POOL_ASYNC" + calTaskId,() -> {
            try {
                RequestContext.copyAndSet(ctx);
                CalTaskExcService excService = new CalTaskExcService();
                // 核算上期对比
                excService.compareCurrentPeriodDiff(calTaskId,progressKey,opType);
            } catch (Exception exception) {
                log.error("compareCurrentPeriodDiff error", exception);
            }
        });
        log.info("compareCurrentPeriodDiff end,calTaskId = {},progressKey = {}",calTaskId,progressKey);
        return progressKey;
    }

    /**
     * 根据档案id批量添加名单
     * @param calTaskId 薪资核算任务id
     * @param salaryFileIdList 档案id集合
     * @return 上锁失败时的错误信息，否则为null
     */
    @Override
    public String addCalPersonForPrePeriodCompare(Long calTaskId, List<Long> salaryFileIdList) {
        // Unlike addCalPerson, the archive ids are resolved to versions by rule inside the job.
        // The params then carry those version ids under fileIdList.
        log.info("addCalPersonForPrePeriodCompare start,calTaskId = {}",calTaskId);
        String error = CalPersonHelper.tryLock(calTaskId, CalPersonLockEnum.ADD);
        if(SWCStringUtils.isNotEmpty(error)){
            log.info("addCalPersonForPrePeriodCompare end,calTaskId = {},error = {}",calTaskId,error);
            return error;
        }
        final CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
        progress.setTotal(salaryFileIdList.size());
        progress.setStartDate(new Date());
        progress.setRemain(salaryFileIdList.size());
        progress.setStatus(0);
        SWCAppCache.get("hsas").put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progress);

        Map<String, Object> addpersonParams = new HashMap<>(16);
        addpersonParams.put("calTaskId", calTaskId);
        addpersonParams.put("isExc", false);

        final RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("SALARYADDPERSON_POOL_ASYNC",()-> {
            try {
                RequestContext.copyAndSet(ctx);
                log.info("getSalaryFileHisByRule start,calTaskId = {}",calTaskId);
                CalPersonAddProgressInfo progress1 = SWCAppCache.get("hsas").get(CalPersonHelper.getAddPersonProgresKey(calTaskId), CalPersonAddProgressInfo.class);
                progress1.setPageSize(500);
                SWCAppCache.get("hsas").put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progress1);
                // 查询档案版本
                List<Long> salaryFileVidList = CalPersonHelper.getSalaryFileHisByRule(calTaskId,new HashSet<>(salaryFileIdList));
                log.info("getSalaryFileHisByRule end,calTaskId = {}",calTaskId);
                AddCalPersonAsyncTask asyncService = new AddCalPersonAsyncTask();
                // 查询符合条件的档案版本数据
                DynamicObjectCollection salaryFileData = new SWCDataServiceHelper("hsas_salaryfile")
                        .queryOriginalCollection("boid", new QFilter[]{new QFilter("id", "in", salaryFileVidList)});
                // Maps the resolved versions back to boids. Each requested archive without a
                // qualifying version is recorded as failed in advance; for example, requested
                // [1,2,3] resolving to versions of 1 and 3 fails 2.
                List<Long> boIdList = salaryFileData.stream().map(obj -> obj.getLong("boid")).collect(Collectors.toList());
                // 匹配是否符合条件的档案集合
                List<Long> unenableFiles = salaryFileIdList.stream().filter(id -> !boIdList.contains(id)).collect(Collectors.toList());
                for(Long unenableFile:unenableFiles){
                    progress1.getFailMap().put(unenableFile, ResManager.loadKDString("无符合添加条件的档案版本。","ExcCalPersonF7List_1", "swc-hsas-formplugin", new Object[0]));
                }
                progress1.setFail(progress1.getFailMap().size());
                progress1.setRemain(progress1.getTotal() - progress1.getSuccess() - progress1.getFail());
                progress1.setFinish(progress1.getFailMap().size());
                SWCAppCache.get("hsas").put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progress1);

                // fileIdList holds version ids here, not the archive ids passed by addCalPerson.
                addpersonParams.put("fileIdList", salaryFileVidList);
                asyncService.execute(addpersonParams);
                log.info("addCalPerson end");
            } catch (Exception ex){
                log.error("添加人员报错", ex);
                String errorMsg = ex.getMessage();
                // On failure, every requested archive is marked failed with the same message, and
                // success and remain are set to 0 with status 2. These values replace any counts
                // written earlier, so a poller sees a finished, failed run.
                CalPersonAddProgressInfo progressInfo = SWCAppCache.get("hsas").get(CalPersonHelper.getAddPersonProgresKey(calTaskId), CalPersonAddProgressInfo.class);
                Map<Long, String> failMap = new HashMap<>(salaryFileIdList.size());
                salaryFileIdList.forEach(id ->{
                    failMap.put(id,errorMsg);
                });
                progressInfo.setFailMap(failMap);
                progressInfo.setFail(progressInfo.getFailMap().size());
                progressInfo.setRemain(0);
                progressInfo.setSuccess(0);
                progressInfo.setStatus(2);
                progressInfo.setFinish(progressInfo.getFailMap().size());
                SWCAppCache.get("hsas").put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progressInfo);
            }finally {
                // Released in finally, as in the other background adds, and the add log records a
                // non-special add.
                CalPersonHelper.releaseLock(calTaskId, CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
                AddCalPersonHelper.addAddPerosnLog(calTaskId, false);
            }
        });
        log.info("addCalPersonForPrePeriodCompare end,calTaskId = {}",calTaskId);
        return null;
    }

}
