/*
 * Validates requests to build cost allocation structures for payroll calculation tasks, then
 * publishes the work as batched messages. The map-based entry takes up to 1000 records. Each
 * record goes through required-field checks, then value checks on strategy, task setup and salary
 * file ids, then an optional data-rule permission check. The first failing check writes
 * success=false and a message into that record. The checks pass data through the record map
 * itself: ids are converted to Long, the matched cost adaption object is stored, and the final
 * salary file list is written back for the sending step, which saves records, caches progress and
 * publishes one message per batch.
 */
package kd.swc.hscs.mservice;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;
import kd.swc.hscs.business.costallot.helper.CostCreateAllotDetailHelper;
import kd.swc.hscs.business.mq.BatchCostSetUpPublisher;
import kd.swc.hscs.mservice.api.IHSCSCostService;

import org.apache.commons.collections.MapUtils;

public class HSCSCostService implements IHSCSCostService {

    private static final Log LOGGER = LogFactory.getLog(HSCSCostService.class);

    /**
     * 出参key
     */
    private static final String KEY_SUCCESS = "success";
    /**
     * 出参key
     */
    private static final String KEY_MESSAGE = "message";
    /**
     * 批大小
     */
    private static final int BATCH_SIZE = 10000;

    /**
     * 需要返回的字段
     */
    private static final Set<String> RESERVE_FIELDS = ImmutableSetUtil.of(
            "caltask",
            "strategy",
            "costallocationtask",
            "salaryfiles",
            "checkPerm",
            KEY_SUCCESS,
            KEY_MESSAGE
    );

    /**
     * 合法的生成策略
     */
    private static final Set<String> STRATEGIES = ImmutableSetUtil.of("1", "2", "3");

    /**
     * Only caltask and strategy are required; salaryfiles may be absent or empty, and the file
     * checks then let it through.
     */
    private static List<String> MUST_INPUT_FIELDS = new ArrayList<>(Arrays.asList(
            "caltask",
            "strategy"
    ));

    /**
     * Publishes without any validation and without saving allocation or progress records; the
     * caller supplies all ids. Each message carries one sublist plus the same shared
     * SetUpCommonInfo.
     */
    @Override
    public void generateCostSetUp(Long costAllocationId, Long costAllocationRecordId,
            Long costAdapterId, Long calTaskId, List<Long> salaryfileIdList, String generateStrategy) {
        // Guava partition gives consecutive views of at most 10000 ids; for example, 25,000 files
        // yield three messages of 10000, 10000 and 5000.
        List<List<Long>> subList = Lists.partition(salaryfileIdList, BATCH_SIZE);
        SetUpCommonInfo setUpCommonInfo = GenerateCostSetUpHelper.getSetUpCommonInfo(costAllocationId,
                costAllocationRecordId, costAdapterId, calTaskId, generateStrategy);
        LOGGER.info("HSCSCostService generateCostSetUp 1-1");
        for (List<Long> salaryfileIdSubList : subList) {
            Map<String, Object> params = new HashMap<>(2);
            params.put("costbatchlist", salaryfileIdSubList);
            params.put("setupcommoninfo", setUpCommonInfo);
            BatchCostSetUpPublisher.publishBatchCostSetUpMsg(params);
        }
        LOGGER.info("HSCSCostService generateCostSetUp 1-2");
    }

    /**
     * Batch entry. Results are written into each element of data, and the same param map is
     * returned to the caller.
     */
    @Override
    public Map<String, Object> generateCostSetUp(Map<String, Object> param) {
        if (null == param) {
            // A null request yields null rather than a result map.
            return null;
        }
        // Top-level success only reports whether the input list was accepted; per-record outcomes
        // live inside each data element.
        param.put(KEY_SUCCESS, Boolean.TRUE);
        List<Map<String, Object>> data = (List<Map<String, Object>>) param.get("data");
        if (CollectionUtils.isEmpty(data)) {
            param.put(KEY_SUCCESS, Boolean.FALSE);
            param.put(KEY_MESSAGE, "Input param is Empty!");
            return param;
        }
        // Requests with more than 1000 records are rejected as a whole, and no record is
        // processed.
        if (data.size() > 1000) {
            param.put(KEY_SUCCESS, Boolean.FALSE);
            param.put(KEY_MESSAGE, "Data size over 1000!");
            return param;
        }
        // Records are handled one at a time, and a failure in one does not stop the rest.
        // checkPerm defaults to "0" when absent. A Boolean true becomes "true", which does not
        // equal "1", so the permission branch is skipped.
        for (Map<String, Object> rec : data) {
            doVerifyAndGenerate(rec, rec.containsKey("checkPerm") ? String.valueOf(rec.get("checkPerm")) : "0");
        }
        return param;
    }

    /**
     * 校验通过后生成分摊结构
     *
     * @param record
     */
    private void sendGenerateCostSetUp(Map<String, Object> record) {

        // By now this list has been replaced by checkPerm with the filtered Long ids, not the raw
        // input.
        List<Long> mulSalaryFileList = (List<Long>) record.get("salaryfiles");
        // Returns quietly and leaves success as true, so the caller sees no error even though
        // nothing is published.
        if (CollectionUtils.isEmpty(mulSalaryFileList)) {
            LOGGER.info("HSCSCostService sendGenerateCostSetUp salaryfiles is empty");
            return;
        }

        // Put into the record by checkCostAdaptorExists; it is absent if that check was skipped.
        DynamicObject costAdaptionDy = (DynamicObject) record.get("costadaption");
        if (costAdaptionDy == null) {
            LOGGER.info("HSCSCostService sendGenerateCostSetUp costAdaptionDy is null");
            return;
        }

        // 本次核算人员数量
        int salaryFileSize = mulSalaryFileList.size();
        String strategy = MapUtils.getString(record, "strategy");
        Long calTaskId = MapUtils.getLong(record, "caltask");
        Long costAdapterId = costAdaptionDy.getLong("id");

        // Saves the allocation header and a run record before publishing, so the ids can go into
        // SetUpCommonInfo. The header id is echoed back through costallocationtask.
        Long costAllocationId = GenerateCostSetUpHelper.saveCostAllocationInfo(String.valueOf(calTaskId),
                String.valueOf(costAdapterId), salaryFileSize);
        Long recordId = CostCreateAllotDetailHelper.saveCostRecordInfo(salaryFileSize, String.valueOf(calTaskId), "0");
        record.put("costallocationtask", costAllocationId);

        // Seeds the progress entry before any batch message is sent.
        cacheProgressInfo(salaryFileSize, calTaskId);

        List<List<Long>> subList = Lists.partition(mulSalaryFileList, BATCH_SIZE);
        SetUpCommonInfo setUpCommonInfo = GenerateCostSetUpHelper.getSetUpCommonInfo(costAllocationId,
                recordId, costAdapterId, calTaskId, strategy);
        LOGGER.info("HSCSCostService sendGenerateCostSetUp paramMap 1-1");
        // One message per batch of up to 10000 files, all sharing the same SetUpCommonInfo.
        for (List<Long> salaryfileIdSubList : subList) {
            Map<String, Object> params = new HashMap<>(2);
            params.put("costbatchlist", salaryfileIdSubList);
            params.put("setupcommoninfo", setUpCommonInfo);
            BatchCostSetUpPublisher.publishBatchCostSetUpMsg(params);
        }
        LOGGER.info("HSCSCostService sendGenerateCostSetUp paramMap 1-2");
    }

    /**
     * Stores a fresh progress object with the total equal to the file count, the start time set to
     * now and status 0. The key is per task, for example "cache_costallocation_key_42" for task
     * 42, so a new run on the same task overwrites the previous entry. Locale.ROOT keeps the key's
     * formatting independent of the default locale.
     */
    private void cacheProgressInfo(int salaryFileSize, Long calTaskId) {
        // 缓存进度信息
        CostAllocationProgressInfo progress = new CostAllocationProgressInfo();
        progress.setTotal(salaryFileSize);
        progress.setStartDate(new Date());
        progress.setStatus(0);
        String key = String.format(Locale.ROOT, "cache_costallocation_key_%s", calTaskId);
        SWCAppCache.get("pcs").put(key, progress);
    }

    /**
     * Runs the checks in order and stops at the first failure; each failing check has already
     * written success and message. An empty or null record is left untouched and is not trimmed.
     */
    private void doVerifyAndGenerate(Map<String, Object> record, String checkPerm) {
        if (MapUtils.isEmpty(record)) {
            return;
        }
        try {
            // Set up front so a record that passes every step reports true; any failing check
            // overwrites it.
            record.put(KEY_SUCCESS, Boolean.TRUE);
            // 必填校验 -> 合法性校验 -> 权限校验
            if (checkMustInput(record) && checkValue(record) && checkPerm(record, checkPerm)) {
                // The && chain ensures the sending step only runs after checkCostAdaptorExists has
                // stored costadaption and checkPerm has stored the final salaryfiles.
                sendGenerateCostSetUp(record);
            }
        } catch (Exception exp) {
            LOGGER.error("HSCSCostService doVerifyAndGenerate Execution Failure.", exp);
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, "Execution failure!");
        }
        // 过滤无需返回的字段
        filterParamRetentionFields(record);
    }

    /**
     * 权限校验
     *
     * @param record   待生成参数对象
     * @param checkPerm 是否校验权限
     * @return
     */
    private boolean checkPerm(Map<String, Object> record, String checkPerm) {
        LOGGER.info("HSCSCostService checkPerm = {0}", checkPerm);

        Long calTaskId = MapUtils.getLong(record, "caltask");
        String generateStrategy = MapUtils.getString(record, "strategy");
        List<Long> salaryFileList;
        List<Long> mulSalaryFileList = (List<Long>) record.get("salaryfiles");
        // A missing salaryfiles is passed to the lookups as an empty list, not null.
        if (mulSalaryFileList == null) {
            mulSalaryFileList = new ArrayList<>();
        }
        // 根据核算任务获取薪资档案ID
        salaryFileList = CalPersonHelper.getFileIdsByTask(calTaskId, mulSalaryFileList);

        // The data-rule checks and the calculation-list lookup run only when the caller passes
        // "1".
        if ("1".equals(checkPerm)) {
            long currUserId = RequestContext.get().getCurrUserId();
            // 分摊结构计算任务-核算任务的数据规则
            QFilter calTaskFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434",
                    "pcs_costallocation", "caltask", "47150e89000000ac");
            //如果存在数据规则，判断核算任务对当前用户是否有权限
            if (calTaskFilter != null){
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
                // The rule filter is narrowed to this one task; if no row matches, the user may
                // not see the task.
                calTaskFilter.and(new QFilter("id", "=", calTaskId));
                boolean exists = helper.isExists(new QFilter[]{calTaskFilter});
                if (!exists) {
                    record.put(KEY_SUCCESS, Boolean.FALSE);
                    record.put(KEY_MESSAGE, MessageFormat.format(ResManager.loadKDString("您没有“分摊结构计算任务”“薪资核算任务”的数据规则权限，无法生成分摊结构。", "HSCSCostService_19", "swc-hscs-mservice", new Object[0]), calTaskId));
                    return false;
                }
            }
            // 成本分摊结构-薪资档案-的数据规则
            QFilter salaryFileFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434",
                    "pcs_costsetuprst", "salaryfile", "47150e89000000ac");
            //如果存在数据规则，判断薪资档案对当前用户是否有权限
            if (salaryFileFilter != null) {
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
                // The existence query covers the whole list at once, not each file separately.
                salaryFileFilter.and(new QFilter("id", "in", salaryFileList));
                boolean exists = helper.isExists(new QFilter[]{salaryFileFilter});
                if (!exists) {
                    record.put(KEY_SUCCESS, Boolean.FALSE);
                    record.put(KEY_MESSAGE, MessageFormat.format(ResManager.loadKDString("您没有“成本分摊结构”“薪资档案”的数据规则权限，无法生成分摊结构。", "HSCSCostService_20", "swc-hscs-mservice", new Object[0]), calTaskId));
                    return false;
                }
            }
            //查询核算名单
            DynamicObject[] calPersonArr = GenerateCostSetUpHelper.queryCalPersonIdsByCalTaskId(calTaskId, mulSalaryFileList, checkPerm);
            if (SWCArrayUtils.isEmpty(calPersonArr)) {
                record.put(KEY_SUCCESS, Boolean.FALSE);
                record.put(KEY_MESSAGE, MessageFormat.format(ResManager.loadKDString("核算任务“{0}”：任务下没有符合条件的档案，无法生成分摊结构。", "HSCSCostService_1", "swc-hscs-mservice", new Object[0]), calTaskId));
                return false;
            }
            // From here the file list comes from the calculation list returned under permission
            // checking.
            salaryFileList = Arrays.stream(calPersonArr).map(dy -> dy.getLong("salaryfile.id")).collect(Collectors.toList());
            LOGGER.info("HSCSCostService checkPerm salaryFileList size = {0}", salaryFileList.size());
        }
        //生成策略为3时过滤已有分摊结构的薪资档案
        if ("3".equals(generateStrategy)) {
            List<Long> existedSalaryFileIdList = getExistSalaryFileNumber(calTaskId, false);
            // For example, a list [101, 102, 103] with an existing structure for 102 becomes [101,
            // 103]. The existing ids are taken across the whole task, since isDefined is false.
            salaryFileList.removeAll(existedSalaryFileIdList);
        }
        //校验核算名单
        if (salaryFileList.isEmpty()) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, MessageFormat.format(ResManager.loadKDString("核算任务“{0}”：任务下没有符合条件的档案，无法生成分摊结构。", "HSCSCostService_1", "swc-hscs-mservice", new Object[0]), calTaskId));
            return false;
        }
        // Writes the final list back; the sending step reads it, and the caller gets it in the
        // result.
        record.put("salaryfiles", salaryFileList);
        LOGGER.info("HSCSCostService checkPerm salaryFileList result size = {0}", salaryFileList.size());
        return true;
    }

    /**
     * 校验必填字段
     *
     * @param record
     * @return
     */
    private boolean checkMustInput(Map<String, Object> record) {

        boolean isPass = true;
        List<String> notPassFields = new ArrayList<>(2);
        // 校验不通过的字段记录
        for (String field : MUST_INPUT_FIELDS) {
            if (SWCObjectUtils.isEmpty(record.get(field))) {
                isPass = false;
                notPassFields.add(field);
            }
        }

        // 校验不通过的字段填到返回参数里
        if (!isPass) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, MessageFormat.format(ResManager.loadKDString("字段“{0}”必填。",
                    "HSCSCostService_2", "swc-hscs-mservice", new Object[0]), notPassFields.stream().collect(Collectors.joining("、"))));
            return false;
        }
        return true;
    }

    /**
     * 校验参数：合法性校验
     *
     * @param record
     * @return
     */
    private boolean checkValue(Map<String, Object> record) {
        return checkStrategy(record)  //生成策略
                && checkCalTask(record) //核算任务
                && checkSalaryFiles(record); //薪资档案列表
    }

    /**
     * 核算任务校验
     *
     * @param record
     * @return
     */
    private boolean checkCalTask(Map<String, Object> record) {
        Long calTaskId = MapUtils.getLong(record, "caltask");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // queryOne by id; a missing task yields an empty result and fails with the not-found
        // message.
        DynamicObject calTaskDy = helper.queryOne("payrollscenev.schemeaftercal,payrollgroupv,calrulev,calpersoncount", calTaskId);
        //核算任务不存在
        if (SWCObjectUtils.isEmpty(calTaskDy)) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, ResManager.loadKDString("核算任务不存在。", "HSCSCostService_3", "swc-hscs-mservice", new Object[0]));
            return false;
        }
        // 1.核算后处理方案必须启用成本分摊业务
        long sceneSchemeAfterCalId = calTaskDy.getLong("payrollscenev.schemeaftercal.id");
        if(!checkSceneSchemeAfterCalCostAllot(record, sceneSchemeAfterCalId)){
            return false;
        }
        // 2.核算任务对应的薪资核算组必须有对应的有效的人力成本维度方案
        Long payrollGroupVid = calTaskDy.getLong("payrollgroupv.id");
        if(!checkCostAdaptorExists(record, payrollGroupVid)){
            return false;
        }
        // 3.核算任务下没有正在生成分摊结构的任务
        if(!checkCostAllocationTaskCal(record)){
            return false;
        }
        // 4.核算任务计算规则必须包含参与成本分摊的薪酬项目
        Long calRuleVid = calTaskDy.getLong("calrulev.id");
        if(!checkSalaryItemIsAllot(record, calRuleVid)){
            return false;
        }
        // 5.人力成本维度方案已审核
        if(!checkCostStruIsAudit(record, calTaskId)){
            return false;
        }
        // 6.核算人数不为0
        int calPersonCount = calTaskDy.getInt("calpersoncount");
        if(!checkCalPersonCount(record, calPersonCount)){
            return false;
        }
        return true;
    }


    /**
     * 校验人力成本维度方案已审核
     * @param record
     * @param calTaskId
     * @return
     */
    private boolean checkCostStruIsAudit(Map<String, Object> record, Long calTaskId) {

        DynamicObject costAdapterObj = CostCreateAllotDetailHelper.queryCostAdapterIdByCalTaskId(calTaskId);
        if (costAdapterObj != null) {
            DynamicObject costAdapterDy = getCostAdapterByAdapterId(costAdapterObj.getLong("id"));
            if (costAdapterDy != null) {
                String costStruStatus = costAdapterDy.getString("coststru.status");
                if (!"C".equals(costStruStatus)) {
                    record.put(KEY_SUCCESS, Boolean.FALSE);
                    record.put(KEY_MESSAGE, MessageFormat.format(ResManager.loadKDString("核算任务“{0}”：人力成本维度组合不为“已审核”，无法生成分摊结构。", "HSCSCostService_21", "swc-hscs-mservice", new Object[0]), calTaskId));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 根据人力成本维度配置ID获取维度配置
     *
     * @param costAdapterId
     * @return
     */
    public static DynamicObject getCostAdapterByAdapterId(long costAdapterId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costadaption");
        QFilter idFilter = new QFilter("id", "=", costAdapterId);
        return serviceHelper.queryOne("id,coststru,coststru.status", new QFilter[]{idFilter});
    }

    /**
     * 校验核算人数
     * @param record
     * @param calPersonCount
     * @return
     */
    private boolean checkCalPersonCount(Map<String, Object> record, int calPersonCount) {
        Long calTaskId = MapUtils.getLong(record, "caltask");
        if (calPersonCount <= 0 ){
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, MessageFormat.format(ResManager.loadKDString("核算任务“{0}”:任务中未添加核算人员，无法生成分摊结构。", "HSCSCostService_4", "swc-hscs-mservice", new Object[0]), calTaskId));
            return false;
        }
        return true;
    }

    /**
     * 核算任务下没有正在生成分摊结构的任务
     * @param record
     * @return
     */
    private boolean checkCostAllocationTaskCal(Map<String, Object> record) {
        Long calTaskId = MapUtils.getLong(record, "caltask");
        SWCDataServiceHelper costAllocationHelper = new SWCDataServiceHelper("pcs_costallocation");
        DynamicObject costAllocationObj = costAllocationHelper.queryOne("costtaskstatus", new QFilter[]{new QFilter("caltask.id", "=", calTaskId)});
        if(costAllocationObj != null && "2".equals(costAllocationObj.getString("costtaskstatus"))){
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                    MessageFormat.format(ResManager.loadKDString("核算任务“{0}”：分摊结构计算任务正在计算中，无法生成分摊结构。", "HSCSCostService_5", "swc-hscs-mservice", new Object[0]), calTaskId));
            return false;
        }
        return true;
    }

    /**
     * A null or 0 id and a scheme missing from the database give the same not-found message. A
     * scheme whose costallot flag is false fails with a task-specific message.
     */
    private boolean checkSceneSchemeAfterCalCostAllot(Map<String, Object> record, Long sceneSchemeAfterCalId){
        if(sceneSchemeAfterCalId == null || sceneSchemeAfterCalId == 0L){
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                    ResManager.loadKDString("核算后处理方案不存在。", "HSCSCostService_6", "swc-hscs-mservice", new Object[0]));
            return false;
        }
        SWCDataServiceHelper sceneSchemeAfterCalHelper = new SWCDataServiceHelper("hsas_schemeaftercal");
        QFilter idFilter = new QFilter("id", "=", sceneSchemeAfterCalId);
        DynamicObject sceneSchemeAfterCalDy = sceneSchemeAfterCalHelper.queryOne("costallot", new QFilter[]{idFilter});
        if(SWCObjectUtils.isEmpty(sceneSchemeAfterCalDy)){
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                    ResManager.loadKDString("核算后处理方案不存在。", "HSCSCostService_6", "swc-hscs-mservice", new Object[0]));
            return false;
        }
        Long calTaskId = MapUtils.getLong(record, "caltask");
        boolean costAllotFlag = sceneSchemeAfterCalDy.getBoolean("costallot");
        if(!costAllotFlag){
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                    MessageFormat.format(ResManager.loadKDString("核算任务“{0}”：任务的核算后处理方案中未启用成本分摊业务，无法生成分摊结构。", "HSCSCostService_8", "swc-hscs-mservice", new Object[0]), calTaskId));
            return false;
        }
        return true;
    }

    /**
     * 人员计算规则包含成本分摊项目
     * @param record
     * @param calRuleVid
     * @return
     */
    private boolean checkSalaryItemIsAllot(Map<String, Object> record, Long calRuleVid) {
        if(calRuleVid == null || calRuleVid == 0L){
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, ResManager.loadKDString("计算规则不存在。", "HSCSCostService_12", "swc-hscs-mservice", new Object[0]));
            return false;
        }
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject[] calRuleHisObjs = calRuleHisHelper.query("fid,salaryitem,iscostallot", new QFilter[]{new QFilter("id", "=", calRuleVid)});
        if(calRuleHisObjs.length == 0){
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                    ResManager.loadKDString("计算规则不存在。", "HSCSCostService_12", "swc-hscs-mservice", new Object[0]));
            return false;
        }
        for(DynamicObject calRuleHis : calRuleHisObjs){
            // Entries are read from the calruleitementry collection, which query returned because
            // its fields salaryitem and iscostallot were selected.
            DynamicObjectCollection calRuleItemEntryColl = calRuleHis.getDynamicObjectCollection("calruleitementry");
            for(DynamicObject calRuleItemEntry : calRuleItemEntryColl){
                if(calRuleItemEntry.getBoolean("iscostallot")){
                    return true;
                }
            }
        }
        record.put(KEY_SUCCESS, Boolean.FALSE);
        record.put(KEY_MESSAGE,
                ResManager.loadKDString("核算任务计算规则中无参与成本分摊的薪酬项目，无法生成分摊结构。", "HSCSCostService_14", "swc-hscs-mservice", new Object[0]));
        return false;
    }

    /**
     * 人力成本维度
     * @param record
     * @param payrollGroupVid
     * @return
     */
    private boolean checkCostAdaptorExists(Map<String, Object> record, Long payrollGroupVid){
        if(payrollGroupVid == null || payrollGroupVid == 0L){
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                    ResManager.loadKDString("薪资核算组不存在。", "HSCSCostService_10", "swc-hscs-mservice", new Object[0]));
            return false;
        }
        SWCDataServiceHelper costAdaptionMapHelper = new SWCDataServiceHelper("pcs_costadaptionmap");
        DynamicObject[] costAdaptionMaps = costAdaptionMapHelper.query("costadaption,source",
                new QFilter[]{new QFilter("mapobj", "=", SWCCostConstants.MAPOBJ_PAYROLLGROUP),
                              new QFilter("source", "=", payrollGroupVid),
                              new QFilter("status", "=", "C")});
        if(SWCArrayUtils.isEmpty(costAdaptionMaps) || SWCObjectUtils.isEmpty(costAdaptionMaps[0].getDynamicObject("costadaption"))){
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                    ResManager.loadKDString("核算任务所属薪资核算组没有对应的人力成本维度方案，无法生成分摊结构。", "HSCSCostService_11", "swc-hscs-mservice", new Object[0]));
            return false;
        }
        record.put("costadaption", costAdaptionMaps[0].getDynamicObject("costadaption"));
        return true;
    }

    /**
     * 生成策略校验
     *
     * @param record
     * @return
     */
    private boolean checkStrategy(Map<String, Object> record) {
        if (!STRATEGIES.contains(MapUtils.getString(record, "strategy"))) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, ResManager.loadKDString("生成策略不存在。", "HSCSCostService_9", "swc-hscs-mservice", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * <pre>
     *     薪资档案校验
     *     1. 薪资档案id合法性
     *     2. 薪资档案存在性
     *     3. 薪资档案有对应任务的核算名单
     * </pre>
     *
     * @param record
     * @return
     */
    private boolean checkSalaryFiles(Map<String, Object> record) {
        return checkSalaryFileIdLegal(record)
                && checkSalaryFileExists(record)
                && checkSalaryFileCalTask(record);
    }

    /**
     * id合法性校验
     *
     * @param record
     * @return
     */
    private boolean checkSalaryFileIdLegal(Map<String, Object> record) {
        List<Object> objects = (List<Object>) record.get("salaryfiles");
        if (CollectionUtils.isEmpty(objects)) {
            return true;
        }
        List<Long> salaryFileIds = new ArrayList<>(objects.size());
        try {
            for (Object obj : objects) {
                String idStr = String.valueOf(obj);
                if (SWCStringUtils.isNotEmpty(idStr) && idStr.length() > 19) {
                    record.put(KEY_SUCCESS, Boolean.FALSE);
                    record.put(KEY_MESSAGE, ResManager.loadKDString("“薪资档案id”字段长度超过上限，请调整。", "HSCSCostService_18", "swc-hscs-mservice", new Object[0]));
                    return false;
                } else {
                    /**
                     * 利用Long.valueof(String)，来核实是否能转为Long
                     * 无法转换会触发NumberFormatException
                     */
                    salaryFileIds.add(Long.valueOf(idStr));
                }
            }
            record.put("salaryfiles", salaryFileIds);
            return true;
        } catch (NumberFormatException e) {
            LOGGER.info("HSCSCostService checkSalaryFileIdLegal error");
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, ResManager.loadKDString("入参“薪资档案id”格式错误，请输入长整型。", "HSCSCostService_17", "swc-hscs-mservice", new Object[0]));
            return false;
        }
    }

    /**
     * 查询核算任务下已生成分摊结构的薪资档案ID
     *
     * @param calTaskId
     * @param isDefined 是否定向生成
     * @return
     */
    public static List<Long> getExistSalaryFileNumber(long calTaskId, boolean isDefined) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costsetuprst");
        QFilter taskQFilter = new QFilter("caltask.id", "=", calTaskId);
        if (isDefined) {
            taskQFilter.and(new QFilter("isdefined", "=", "1"));
        }
        DynamicObject[] queryResult = helper.query("salaryfile.id", new QFilter[]{taskQFilter});
        List<Long> salaryFileList = new ArrayList<>(queryResult.length);
        for (DynamicObject dynamicObject : queryResult) {
            long salaryFileId = dynamicObject.getLong("salaryfile.id");
            salaryFileList.add(salaryFileId);
        }
        return salaryFileList;
    }

    /**
     * 薪资档案存在性校验
     *
     * @param record
     * @return
     */
    private boolean checkSalaryFileExists(Map<String, Object> record) {
        List<Long> salaryFileIds = (List<Long>) record.get("salaryfiles");
        if (CollectionUtils.isEmpty(salaryFileIds)) {
            return true;
        }
        QFilter sfFilter = new QFilter("id", "in", salaryFileIds);

        SWCDataServiceHelper sfHelper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] salaryFiles = sfHelper.query("id", new QFilter[]{sfFilter});

        // 存在的薪资档案ID
        Set<Long> salaryFileIdsInDB = Arrays.stream(salaryFiles).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // 不存在的薪资档案ID
        List<Long> notExistsList = new ArrayList<>(10);
        for (Long salaryFileId : salaryFileIds) {
            if (!salaryFileIdsInDB.contains(salaryFileId)) {
                notExistsList.add(salaryFileId);
            }
        }

        if (CollectionUtils.isNotEmpty(notExistsList)) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, MessageFormat.format(ResManager.loadKDString("薪资档案不存在：“{0}”。",
                    "HSCSCostService_15", "swc-hscs-mservice", new Object[0]),
                    notExistsList.stream().map(item -> String.valueOf(item)).collect(Collectors.joining("、"))));
            return false;
        }
        return true;
    }

    /**
     * 薪资档案-核算任务存在性校验
     *
     * @param record
     * @return
     */
    private boolean checkSalaryFileCalTask(Map<String, Object> record) {
        List<Long> salaryFileIds = (List<Long>) record.get("salaryfiles");
        if (CollectionUtils.isEmpty(salaryFileIds)) {
            return true;
        }

        // 1. 查询当前薪资档案ID，任务关联的所有核算名单
        Long calTaskId = MapUtils.getLong(record, "caltask");
        SWCDataServiceHelper cpHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("caltask", "=", calTaskId);
        calPersonFilter.and("salaryfile.id", "in", salaryFileIds);
        DynamicObject[] calPersons = cpHelper.query("salaryfile.id", new QFilter[]{calPersonFilter});
        Set<Long> correctSalaryFileIds = Arrays.stream(calPersons)
                .map(dy -> dy.getLong("salaryfile.id"))
                .collect(Collectors.toSet());

        // 获取不在核算名单的ID
        List<Long> invalidIds = new ArrayList<>(10);
        for (Long salaryFileId : salaryFileIds) {
            if (!correctSalaryFileIds.contains(salaryFileId)) {
                invalidIds.add(salaryFileId);
            }
        }

        if (CollectionUtils.isNotEmpty(invalidIds)) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                    MessageFormat.format(
                            ResManager.loadKDString("薪资档案关联的核算名单的核算任务与当前传入的核算任务不一致：“{0}”。",
                                    "HSCSCostService_16", "swc-hscs-mservice", new Object[0]),
                            invalidIds.stream().map(item -> String.valueOf(item)).collect(Collectors.joining("、")))
            );
            return false;
        }
        return true;
    }

    /**
     * 过滤返回参数，和入参不同的是，过滤掉了出参不需要的。
     *
     * @param record
     */
    private void filterParamRetentionFields(Map<String, Object> record) {
        Iterator<Map.Entry<String, Object>> iterator = record.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            if (!RESERVE_FIELDS.contains(entry.getKey())) {
                iterator.remove();
            }
        }
    }

}
