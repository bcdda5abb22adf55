/*
 * Validates requests to build cost-allotment details for payroll calculation tasks, then sends the
 * generation work out in batches. Two entry points reach a shared core. The direct call always
 * asks for permission checks. The bulk call runs each record map through a chain of checks and
 * writes success and message into that record. The checks run in a fixed order and stop at the
 * first failure, and one of them leaves the cost adaption object on the record for a later rate
 * check. The core finds or creates the allotment task, sends messages in slices, and each bulk
 * record is finally trimmed to a small set of result keys.
 */
package kd.swc.hscs.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.costallot.helper.CostCreateAllotDetailHelper;
import kd.swc.hscs.business.costallot.util.CostAllotUtils;
import kd.swc.hscs.mservice.api.IHSCSCostAllotDetailService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Keeps one mutable exchange-rate cache per instance, so a rate found for one record is reused by
 * later records and later calls on the same object. All other working data travels in the record
 * maps.
 */
public class HSCSCostAllotDetailService implements IHSCSCostAllotDetailService {
    /**
     * 日志对象
     */
    private static final Log LOGGER = LogFactory.getLog(HSCSCostAllotDetailService.class);

    /**
     * 分批发送分摊消息的批次大小
     */
    private static final int BATCH_SIZE = 10000;

    /**
     * 成功标识
     */
    private static final String KEY_SUCCESS = "success";

    /**
     * 提示信息
     */
    private static final String KEY_MESSAGE = "message";

    /**
     * 保留字段列表
     */
    private static final Set<String> RESERVE_FIELDS = ImmutableSetUtil.of(
            "caltask", "strategy", "costallottask", KEY_SUCCESS, KEY_MESSAGE);

    /**
     * 生成策略列表
     */
    private static final Set<String> STRATEGIES = ImmutableSetUtil.of("1", "2", "3");

    /**
     * 必填字段列表
     */
    private static List<String> MUST_INPUT_FIELDS = new ArrayList<>(Arrays.asList("caltask", "strategy"));
    /**
     * 保存已查询的汇率
     */
    private Map<String, ExchangeRateInfo> exrateMap = new HashMap<>(16);

    /**
     * Packs the arguments under the same keys the bulk path uses and runs the core with checkPerm
     * "1". No validation chain runs on this path, and any result keys the core writes go away with
     * the local map.
     */
    @Override
    public void generateAllotDetail(Long calTaskId, Long recordId, List<Long> calPersonIdList,
            String strategy, List<Long> salaryFileList, String batchId) {
        Map<String, Object> param = new HashMap<>(16);
        param.put("caltask", calTaskId);
        param.put("recordId", recordId);
        param.put("batchId", batchId);
        param.put("strategy", strategy);
        param.put("calPersonIdList", calPersonIdList);
        param.put("salaryfiles", salaryFileList);
        generateAllotDetailCore(param, "1");
    }

    /**
     * 生成分摊明细核心逻辑
     *
     * @param param 参数map
     * @param checkPerm 是否需要进行权限校验
     */
    private void generateAllotDetailCore(Map<String, Object> param, String checkPerm) {
        // Everything is read from the map, so both entry points must use exactly these keys. On
        // the bulk path the map is the caller's own record, so anything written here, such as
        // costallottask or a failure message, goes back to the caller.
        Long calTaskId = MapUtils.getLong(param, "caltask");
        Long recordId = MapUtils.getLong(param, "recordId");
        String batchId = MapUtils.getString(param, "batchId");
        // 生成策略
        String strategy = MapUtils.getString(param, "strategy");
        // 核算人员ID列表
        List<Long> calPersonIdList = (List<Long>) param.get("calPersonIdList");
        // 薪资档案ID列表
        List<Long> salaryFileList = (List<Long>) param.get("salaryfiles");
        // 若是传递批次号
        if (StringUtils.isNotBlank(batchId)) {
            // When a batch number is present, the caller's person list is not used. The helper
            // rebuilds the list from the task id, the salary files and the permission flag.
            LOGGER.info("HSCSCostAllotDetailService generateAllotDetailCore 1-1 checkPerm={0}", checkPerm);
            // 重新查询核算人员
            DynamicObject[] calPersonArr = CostCreateAllotDetailHelper.queryCalPersonIdsByCalTaskId(calTaskId,
                    salaryFileList, "1", checkPerm, "1ANC8T4UC434");
            // An empty result ends the run with a failure message in the map. No allotment task is
            // created or looked up, and no message is sent.
            if (SWCArrayUtils.isEmpty(calPersonArr)) {
                param.put(KEY_SUCCESS, false);
                param.put(KEY_MESSAGE, ResManager.loadKDString("核算任务下没有符合条件的档案，无法生成分摊明细。",
                        "HSCSCostAllotDetailService_18", "swc-hscs-mservice", new Object[0]));
                return;
            }
            // Replaces the caller's person list with the ids just read, so the slicing below works
            // on the re-queried set.
            calPersonIdList = Arrays.stream(calPersonArr).map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
            LOGGER.info("HSCSCostAllotDetailService generateAllotDetailCore 1-1 {0}", calPersonIdList.toString());
            // A record is saved with the re-queried person count as its first argument, and its id
            // replaces any record id passed in. For example, 25,000 persons found means a record
            // saved with 25000.
            recordId = CostCreateAllotDetailHelper.saveCostRecordInfo(
                    calPersonArr.length, String.valueOf(calTaskId), "1");
        }

        LOGGER.info("HSCSCostAllotDetailService generateAllotDetailCore 1-1");

        // 成本适配方案
        DynamicObject costAdapterObj = CostCreateAllotDetailHelper.queryCostAdapterIdByCalTaskId(calTaskId);
        // 成本分摊任务ID
        Long costAllotDyId = null;
        // 人力组织ID
        Long hrOrgId = 0L;
        // An allotment task already linked to this calculation task is reused, so repeated runs
        // for the same calculation task share one allotment task id and org.
        QFilter taskFilter = new QFilter("caltask", "=", calTaskId);
        SWCDataServiceHelper allotTaskHelper = new SWCDataServiceHelper("pcs_allottask");
        DynamicObject dynamicObject = allotTaskHelper.queryOne("id,hrorg.id", new QFilter[]{taskFilter});
        if (dynamicObject != null) {
            costAllotDyId = dynamicObject.getLong("id");
            hrOrgId = dynamicObject.getLong("hrorg.id");
        } else {
            // 保存成本分摊任务
            DynamicObject costAllotDy = CostCreateAllotDetailHelper.saveCostAllocationData(calTaskId,
                    costAdapterObj == null ? 0L : costAdapterObj.getLong("id"));
            // When no cost adapter was found, the new task is saved with adapter id 0. The org is
            // read here from the saved object's "hrorg", while the queried row above exposes it as
            // "hrorg.id".
            costAllotDyId = costAllotDy.getLong("id");
            hrOrgId = costAllotDy.getLong("hrorg");
        }
        // Written back so the bulk caller receives the allotment task id. costallottask is one of
        // the keys that survive the final field filtering.
        param.put("costallottask", costAllotDyId);

        LOGGER.info("HSCSCostAllotDetailService generateAllotDetailCore 1-2");
        // 按BATCH_SIZE进行分批生成分摊明细
        List<List<Long>> subList = Lists.partition(calPersonIdList, BATCH_SIZE);
        // Lists.partition yields consecutive views of at most BATCH_SIZE ids. With 25,000 ids the
        // loop sends three messages of 10,000, 10,000 and 5,000 ids, and each one is also given
        // the full total of 25,000.
        for (List<Long> batchList : subList) {
            CostAllotUtils.sendBatchCostAllotMessage(calTaskId, costAllotDyId, hrOrgId, recordId,
                    strategy, costAdapterObj, batchList, calPersonIdList.size(), salaryFileList, batchId);
        }

        LOGGER.info("HSCSCostAllotDetailService generateAllotDetailCore 1-3");
    }

    /**
     * 批量生成分摊明细
     *
     * @param param 参数map
     * @return 返回参数
     */
    @Override
    public Map<String, Object> generateAllotDetails(Map<String, Object> param) {
        // A null map gets null back. Otherwise the same map is returned, changed in place.
        if (null == param) {
            return null;
        }

        // The outer success flag reports only problems with the data list itself. It stays true
        // even when every record fails, because each record carries its own success and message.
        param.put(KEY_SUCCESS, true);
        List<Map<String, Object>> data = (List<Map<String, Object>>) param.get("data");

        // A missing "data" key and an empty list both end the call here.
        if (CollectionUtils.isEmpty(data)) {
            param.put(KEY_SUCCESS, false);
            param.put(KEY_MESSAGE, "Input param is Empty!");
            return param;
        }

        // Caps one call at 1000 records. For example, 1001 records rejects the whole call and no
        // record is processed.
        if (data.size() > 1000) {
            param.put(KEY_SUCCESS, false);
            param.put(KEY_MESSAGE, "Data size over 1000!");
            return param;
        }

        for (Map<String, Object> rec : data) {
            // Each record chooses its own checkPerm and defaults to "0" when the key is absent. A
            // key present with a null value becomes the string "null".
            doVerifyAndSave(rec, rec.containsKey("checkPerm") ? String.valueOf(rec.get("checkPerm")) : "0");
        }

        return param;
    }

    /**
     * 进行参数检验及分摊明细保存
     *
     * @param record 入参
     * @param checkPerm 是否需要进行权限校验
     */
    private void doVerifyAndSave(Map<String, Object> record, String checkPerm) {
        // Null or empty records are left untouched: they get no success key and no field
        // filtering.
        if (MapUtils.isEmpty(record)) {
            return;
        }
        try {
            // Success starts as true, and each failing check overwrites it with false plus a
            // message. The last values written are therefore the record's result.
            record.put(KEY_SUCCESS, true);
            // 1.字段必填检查，2.字段值合法性检查
            if (checkMustInput(record) && checkValue(record)) {
                // 3.生成分摊明细
                record.put("batchId", RequestContext.get().getTraceId());
                // 非“部分档案生成”时，设置薪资档案列表为空列表
                if (!StringUtils.equals("2", MapUtils.getString(record, "strategy"))) {
                    // Just above, batchId is set to the request trace id, so when that id is not
                    // blank the core re-queries persons itself. Clearing the files here keeps
                    // files supplied with other strategies out of that re-query.
                    record.put("salaryfiles", Collections.EMPTY_LIST);
                }

                // Reached only when both stages pass. checkMustInput short-circuits checkValue,
                // and every check writes its own message before returning false.
                generateAllotDetailCore(record, checkPerm);
            }
        } catch (Exception exp) {
            // 打印异常信息
            LOGGER.error("Execution Failure.", exp);
            // Any exception becomes the same generic failure, and its detail goes only to the log.
            // This covers a KDBizException from parsing a salary file id, a cast of a non-list
            // "salaryfiles" value, and failures inside the core.
            record.put(KEY_SUCCESS, false);
            record.put(KEY_MESSAGE, "Execution failure!");
        }

        // Runs after success, after a failed check and after an exception alike. The caller
        // therefore only ever sees caltask, strategy, costallottask, success and message. Input
        // keys such as salaryfiles, batchId, recordId and checkPerm, and the stored costadaption,
        // are removed.
        filterParamRetentionFields(record);
    }

    /**
     * 进行字段必填检查
     *
     * @param record 入参
     * @return 必填检验是否通过
     */
    private boolean checkMustInput(Map<String, Object> record) {
        // Collects every missing mandatory field before failing, so one message names them all.
        // With both caltask and strategy missing, the message receives "caltask、strategy".
        boolean isPass = true;
        List<String> notPassFields = new ArrayList<>(2);

        for (String field : MUST_INPUT_FIELDS) {
            if (SWCObjectUtils.isEmpty(record.get(field))) {
                isPass = false;
                notPassFields.add(field);
            }
        }

        if (!isPass) {
            record.put(KEY_SUCCESS, false);
            record.put(KEY_MESSAGE, MessageFormat.format(ResManager.loadKDString("字段“{0}”必填。",
                    "HSCSCostAllotDetailService_0", "swc-hscs-mservice", new Object[0]),
                    notPassFields.stream().collect(Collectors.joining("、"))));
            return false;
        }

        // getLongList returns null for a missing or empty list, and CollectionUtils.isEmpty treats
        // null as empty, so strategy "2" with no files fails here. A string id that cannot be
        // parsed throws from this line, and doVerifyAndSave reports it as a generic failure.
        List<Long> salaryFiles = getLongList((List<Object>) record.get("salaryfiles"));

        // 生成策略为“部分档案生成”时，薪资档案必填
        if (StringUtils.equals("2", MapUtils.getString(record, "strategy"))
                && CollectionUtils.isEmpty(salaryFiles)) {
            record.put(KEY_SUCCESS, false);
            record.put(KEY_MESSAGE, ResManager.loadKDString("生成策略为“部分档案生成”，薪资档案必填。",
                    "HSCSCostAllotDetailService_1", "swc-hscs-mservice", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 字段值合法性检查
     *
     * @param record 入参
     * @return 合法性检验是否通过
     */
    private boolean checkValue(Map<String, Object> record) {
        // Short-circuits left to right. The strategy is checked before any query runs, and the
        // salary-file checks run only after the whole calculation-task chain has passed.
        return checkStrategy(record) && checkCalTask(record) && checkSalaryFiles(record);
    }

    /**
     * 核算任务校验
     *
     * @param record 入参
     * @return 校验是否通过
     */
    private boolean checkCalTask(Map<String, Object> record) {
        // Loads the calculation task once. The checks below read its status, type, scene, group,
        // rule, rate date and currency fields from this object.
        Long calTaskId = MapUtils.getLong(record, "caltask");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTask = helper.queryOne(calTaskId);

        if (SWCObjectUtils.isEmpty(calTask)) {
            record.put(KEY_SUCCESS, false);
            record.put(KEY_MESSAGE, ResManager.loadKDString("核算任务不存在。",
                    "HSCSCostAllotDetailService_2", "swc-hscs-mservice", new Object[0]));
            return false;
        }

        // 核算任务状态
        Set<String> invalidStatus = new HashSet<>(Arrays.asList(
                CalPayrollTaskStateEnum.CREATE.getCode(),
                CalPayrollTaskStateEnum.UNCAL.getCode(),
                CalPayrollTaskStateEnum.DISUSED.getCode(),
                CalPayrollTaskStateEnum.CALPROCESSING.getCode()));

        // Tasks that are created, not calculated, discarded or still processing are refused. Any
        // other status, including an unknown one, continues.
        if (invalidStatus.contains(calTask.getString("taskstatus"))) {
            record.put(KEY_SUCCESS, false);
            record.put(KEY_MESSAGE, ResManager.loadKDString("核算任务任务状态不能是“已创建、未计算、已废弃、处理中”。",
                    "HSCSCostAllotDetailService_4", "swc-hscs-mservice", new Object[0]));
            return false;
        }

        // 薪资核算任务的“任务类型”不能为“历史数据导入”
        if ("2".equals(calTask.getString("tasktype"))) {
            record.put(KEY_SUCCESS, false);
            record.put(KEY_MESSAGE, ResManager.loadKDString("薪资核算任务的“任务类型”不能为“历史数据导入”。",
                    "HSCSCostAllotDetailService_19", "swc-hscs-mservice", new Object[0]));
            return false;
        }

        // 检查核算场景的核算后处理是否启用成本分摊开关
        if (!checkCostAllotOpen(record, calTask)) {
            return false;
        }
        // Each check below writes its own message before returning false, and the chain stops at
        // the first failure.
        if (!checkCalculating(record, calTask)) {
            return false;
        }
        // Must stay before checkRateExists. This check stores costadaption on the record, and the
        // rate check reads it from there.
        if (!checkCostAdaptorExists(record, calTask)) {
            return false;
        }
        if (!checkSalaryItemIsAllot(record, calTask)) {
            return false;
        }
        if (!checkStructExists(record, calTask)) {
            return false;
        }
        if (!checkRateExists(record, calTask)) {
            return false;
        }
        if (!checkCalTaskCostSetup(record, calTask)) {
            return false;
        }
        if (!checkCalPerson(record, calTask)) {
            return false;
        }

        return true;
    }

    /**
     * 生成策略校验
     *
     * @param record 入参
     * @return 校验是否通过
     */
    private boolean checkStrategy(Map<String, Object> record) {
        // Only the codes "1", "2" and "3" pass. Elsewhere in this class "2" limits generation to
        // the given salary files, and "3" skips calculation records whose allotstatus is "B".
        if (!STRATEGIES.contains(MapUtils.getString(record, "strategy"))) {
            record.put(KEY_SUCCESS, false);
            record.put(KEY_MESSAGE, ResManager.loadKDString("生成策略不存在。",
                    "HSCSCostAllotDetailService_6", "swc-hscs-mservice", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 薪资档案校验
     *
     * @param record 入参
     * @return 校验是否通过
     */
    private boolean checkSalaryFiles(Map<String, Object> record) {
        // An empty list with strategy "2" was already rejected by checkMustInput. In practice,
        // then, only the strategy test decides this early return.
        List<Long> salaryFileIds = getLongList((List<Object>) record.get("salaryfiles"));

        // 非“部分档案生成”或未传薪资档案时无需校验
        if (!StringUtils.equals("2", MapUtils.getString(record, "strategy"))
                || CollectionUtils.isEmpty(salaryFileIds)) {
            return true;
        }
        // 薪资档案存在性校验
        if (!checkSalaryFileExists(record)) {
            return false;
        }

        // 薪资档案关联的工资核算任务是否跟传入的工资核算任务一致
        if (!checkSalaryFileCalTask(record)) {
            return false;
        }

        // 校验薪资档案是否生成分摊结构
        if (!checkCostSetupExists(record)) {
            return false;
        }

        return true;
    }

    /**
     * 检查核算场景的核算后处理是否启用成本分摊开关
     *
     * @param record 入参
     * @param calTask 核算任务
     * @return 校验是否通过
     */
    private boolean checkCostAllotOpen(Map<String, Object> record, DynamicObject calTask) {
        // Looks up the payroll scene by the task's scene version id and reads the cost-allotment
        // switch of its after-calculation scheme. A missing scene is treated the same as a switch
        // that is off.
        Long payrollSceneVid = calTask.getLong("payrollscenev.id");
        SWCDataServiceHelper sceneHelper = new SWCDataServiceHelper("hsas_payrollscene");
        DynamicObject payrollScene = sceneHelper.queryOne("schemeaftercal.costallot", payrollSceneVid);
        if (SWCObjectUtils.isEmpty(payrollScene) || !payrollScene.getBoolean("schemeaftercal.costallot")) {
            record.put(KEY_SUCCESS, false);
            record.put(KEY_MESSAGE,
                    ResManager.loadKDString("核算任务的核算场景关联的核算后处理方案需打开成本分摊开关。",
                            "HSCSCostAllotDetailService_3",
                            "swc-hscs-mservice",
                            new Object[0]));
            return false;
        }
        return true;
    }
    /**
     * 检查核算中
     *
     * @param record 入参
     * @param calTask 核算任务
     * @return 校验是否通过
     */
    private boolean checkCalculating(Map<String, Object> record, DynamicObject calTask) {
        // Scans every allotment task linked to this calculation task. A single one with
        // costtaskstatus "2", reported as still calculating, blocks the run even if the others are
        // idle.
        SWCDataServiceHelper costAllocationHelper = new SWCDataServiceHelper("pcs_allottask");
        DynamicObject[] allotTasks = costAllocationHelper.query("id,caltask,costtaskstatus",
                new QFilter[]{new QFilter("caltask.id", "=", calTask.getLong("id"))});
        for (DynamicObject allotTask : allotTasks) {
            if ("2".equals(allotTask.getString("costtaskstatus"))) {
                record.put(KEY_SUCCESS, false);
                record.put(KEY_MESSAGE, ResManager.loadKDString("核算任务关联的成本分摊任务正在计算中，无法生成分摊明细。",
                        "HSCSCostAllotDetailService_10", "swc-hscs-mservice", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 检查核算组对应人力成本适配方案
     *
     * @param record 入参
     * @param calTask 核算任务
     * @return 校验是否通过
     */
    private boolean checkCostAdaptorExists(Map<String, Object> record, DynamicObject calTask) {
        // Looks for map rows with status "C" that map this payroll group version to an adaption.
        // Only the first row returned is used, and a row without an adaption object fails the same
        // way as no row at all.
        Long payrollGroupVid = calTask.getLong("payrollgroupv.id");

        SWCDataServiceHelper costAdaptionMapHelper = new SWCDataServiceHelper("pcs_costadaptionmap");
        DynamicObject[] costAdaptionMaps = costAdaptionMapHelper.query("costadaption,source",
                new QFilter[]{new QFilter("mapobj", "=", SWCCostConstants.MAPOBJ_PAYROLLGROUP),
                new QFilter("source", "=", payrollGroupVid),
                new QFilter("status", "=", "C")});
        if (SWCArrayUtils.isEmpty(costAdaptionMaps)
                || SWCObjectUtils.isEmpty(costAdaptionMaps[0].getDynamicObject("costadaption"))) {
            record.put(KEY_SUCCESS, false);
            record.put(KEY_MESSAGE,
                    ResManager.loadKDString("核算任务所属薪资核算组没有对应的人力成本维度方案，无法生成分摊明细。",
                            "HSCSCostAllotDetailService_11", "swc-hscs-mservice", new Object[0]));
            return false;
        }
        // Stored on the record for checkRateExists, which casts it without a null check. It is not
        // a kept field, so filterParamRetentionFields removes it before the caller sees the
        // record.
        record.put("costadaption", costAdaptionMaps[0].getDynamicObject("costadaption"));
        return true;
    }

    /**
     * 核算任务计算规则中是否存在参与成本分摊的薪酬项目
     * @param record 入参
     * @param calTask 核算任务
     * @return 存在参与成本分摊的薪酬项目
     */
    private boolean checkSalaryItemIsAllot(Map<String, Object> record, DynamicObject calTask) {
        // The rule is loaded by its version id, and the entries of every matching rule row are
        // scanned. The first entry flagged iscostallot passes; a rule with no such entry falls
        // through to the failure below.
        Long calRuleVid = calTask.getLong("calrulev.id");

        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject[] calRuleHisObjs = calRuleHisHelper.query("fid,salaryitem,iscostallot",
                new QFilter[]{new QFilter("id", "=", calRuleVid)});

        for (DynamicObject calRuleHis : calRuleHisObjs) {
            DynamicObjectCollection calRuleItemEntryColl = calRuleHis.getDynamicObjectCollection("calruleitementry");
            for (DynamicObject calRuleItemEntry : calRuleItemEntryColl) {
                if (calRuleItemEntry.getBoolean("iscostallot")) {
                    return true;
                }
            }
        }
        record.put(KEY_SUCCESS, false);
        record.put(KEY_MESSAGE, ResManager.loadKDString("核算任务计算规则中无参与成本分摊的薪酬项目，无法生成分摊明细。",
                "HSCSCostAllotDetailService_12", "swc-hscs-mservice", new Object[0]));
        return false;
    }

    /**
     * 核算任务对应的分摊结构存在性校验
     *
     * @param record 入参
     * @param calTask 核算任务
     * @return 校验是否通过
     */
    private boolean checkStructExists(Map<String, Object> record, DynamicObject calTask) {
        // Requires an allocation row for this task whose costtaskstatus is "1". A missing row and
        // a row in any other status fail with the same message.
        SWCDataServiceHelper costAllocationHelper = new SWCDataServiceHelper("pcs_costallocation");
        DynamicObject costAllocation = costAllocationHelper.queryOne("costtaskstatus,id,caltask",
                new QFilter[]{new QFilter("caltask.id", "=", calTask.getLong("id"))});
        if (SWCObjectUtils.isEmpty(costAllocation) || !SWCStringUtils.equals("1",
                costAllocation.getString("costtaskstatus"))) {
            record.put(KEY_SUCCESS, false);
            record.put(KEY_MESSAGE,
                    ResManager.loadKDString("核算任务没有生成分摊结构，无法生成分摊明细。",
                            "HSCSCostAllotDetailService_13",
                            "swc-hscs-mservice",
                            new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 分摊结构本币汇率存在性校验
     *
     * @param record 入参
     * @param calTask 核算任务
     * @return 校验是否通过
     */
    private boolean checkRateExists(Map<String, Object> record, DynamicObject calTask) {
        // Depends on checkCostAdaptorExists having run first, because the cost currency comes from
        // the stored adaption, not from the task.
        DynamicObject costAdaption = (DynamicObject) record.get("costadaption");
        String currencyId = costAdaption.getString("currency.id");
        String currencyName = costAdaption.getString("currency.name");
        long exrateTableId = calTask.getLong("payrollgroupv.exratetable.id");
        String exrateTableName = calTask.getString("payrollgroupv.exratetable.name");
        long calCurrencyId = calTask.getLong("payrollgroupv.currency.id");
        String calCurrencyName = calTask.getString("payrollgroupv.currency.name");
        // The task's exchange-rate date drives both the rate lookups and the yyyy-MM-dd date shown
        // in the messages.
        Date exrateDate = calTask.getDate("exratedate");
        String exrateDateStr = SWCDateTimeUtils.format(exrateDate, "yyyy-MM-dd");
        // 两种货币是否支持互相兑换
        ExchangeRateInfo calCurrency2CostCurrencyRate = getExrate(calCurrencyId, Long.valueOf(currencyId), exrateDate, exrateTableId);
        if (calCurrency2CostCurrencyRate == null) {
            record.put(KEY_SUCCESS, false);
            record.put(KEY_MESSAGE,
                    MessageFormat.format(ResManager.loadKDString("在“{0}”汇率表中，未找到日期为{1}“{2}”兑“{3}”的汇率。",
                                    "HSCSCostAllotDetailService_14",
                                    "swc-hscs-mservice",
                                    new Object[0]),
                            exrateTableName, exrateDateStr, calCurrencyName, currencyName));
            return false;
        }
        ExchangeRateInfo costCurrency2CalCurrencyRate = getExrate(Long.valueOf(currencyId), calCurrencyId, exrateDate, exrateTableId);
        if (costCurrency2CalCurrencyRate == null) {
            record.put(KEY_SUCCESS, false);
            record.put(KEY_MESSAGE,
                    MessageFormat.format(ResManager.loadKDString("在“{0}”汇率表中，未找到日期为{1}“{2}”兑“{3}”的汇率。",
                            "HSCSCostAllotDetailService_14", "swc-hscs-mservice",
                            new Object[0]), exrateTableName, exrateDateStr, currencyName, calCurrencyName));
            return false;
        }
        return true;
    }

    /**
     * 检查生成的核算任务分摊结构及其异常数据校验
     *
     * @param record 入参
     * @param calTask 核算任务
     * @return 校验是否通过
     */
    private boolean checkCalTaskCostSetup(Map<String, Object> record, DynamicObject calTask) {
        // Both checks below build the same filter from the task's payroll date, task id and org.
        // The existence test and the invalid-row test therefore look at the same set of cost-setup
        // rows.
        long calTaskId = calTask.getLong("id");
        // 校验是否有分摊结构分配
        boolean isOwnCostSetUp = isOwnCostSetUp(calTask.getLong("id"));
        if (!isOwnCostSetUp) {
            record.put(KEY_SUCCESS, false);
            record.put(KEY_MESSAGE, ResManager.loadKDString("核算任务无对应的成本分摊结构。",
                    "HSCSCostAllotDetailService_15",
                    "swc-hscs-mservice",
                    new Object[0]));
            return false;
        }
        // 校验是否存在异常无效分摊结构数据
        boolean flag = isOwnErrorCostSetUp(calTaskId);
        // One row with enable "0" in that set fails the task, even when valid rows also exist.
        if (flag) {
            record.put(KEY_SUCCESS, false);
            record.put(KEY_MESSAGE, ResManager.loadKDString("核算任务对应的成本分摊结构任务存在无效成本分摊结构。",
                    "HSCSCostAllotDetailService_16",
                    "swc-hscs-mservice",
                    new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 当前核算任务是否有对应分摊结构
     * @param calTaskId 工资核算任务ID
     * @return 校验结果
     */
    private boolean isOwnCostSetUp(Long calTaskId) {
        QFilter qFilter = getCostSetUpPartitionFilter(calTaskId);
        SWCDataServiceHelper costSetUpHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        return costSetUpHelper.isExists(new QFilter[]{qFilter});
    }

    /**
     * Builds a fresh filter on every call, because QFilter.and changes the filter it is called on;
     * isOwnErrorCostSetUp adds its enable condition to its own copy. The task is re-read for its
     * payroll date and group version. The org condition is added only when CostHelper returns a
     * non-zero org id, so with org id 0 rows of any org match.
     */
    private QFilter getCostSetUpPartitionFilter(Long calTaskId) {
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTaskDy = calTaskHelper.queryOne("payrollgroup.costadaption.id,payrolldate,payrollgroupv.id",
                new QFilter[]{new QFilter("id", "=", calTaskId)});
        Date payrollDate = calTaskDy.getDate("payrolldate");
        QFilter qFilter = new QFilter("belongperiod", "=", payrollDate);
        qFilter.and(new QFilter("caltask.id", "=", calTaskId));
        long hrOrgId = CostHelper.getOrgIdByPayrollGroupVId(calTaskDy.getLong("payrollgroupv.id"));
        if (hrOrgId != 0L) {
            qFilter.and(new QFilter("hrorg.id", "=", hrOrgId));
        }
        return qFilter;
    }

    /**
     * 当前核算任务是否有对应异常分摊结构
     * @param calTaskId 工资核算任务ID
     * @return 校验结果
     */
    private boolean isOwnErrorCostSetUp(Long calTaskId) {
        QFilter qFilter = getCostSetUpPartitionFilter(calTaskId);
        qFilter.and(new QFilter("enable", "=", "0"));
        SWCDataServiceHelper costSetUpHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        return costSetUpHelper.isExists(new QFilter[]{qFilter});
    }

    /**
     * 待分摊的核算记录校验
     *
     * @param record 入参
     * @param calTask 核算任务
     * @return 校验是否通过
     */
    private boolean checkCalPerson(Map<String, Object> record, DynamicObject calTask) {
        // Two paths. Without salary files, the task only needs one calculation record whose
        // allotstatus is not "B". With files, the matching records must include at least one
        // salary file that has no allotment detail yet.
        List<Long> salaryFileIds = getLongList((List<Object>) record.get("salaryfiles"));
        Long calTaskId = calTask.getLong("id");
        // 1.核算任务下是否有分摊状态不为已生成的核算记录
        if (CollectionUtils.isEmpty(salaryFileIds)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            QFilter calPersonFilter = new QFilter("caltask", "=", calTaskId);
            calPersonFilter.and(new QFilter("allotstatus", "!=", "B"));
            int count = helper.count(new QFilter[]{calPersonFilter});
            // A count of 0 means either every calculation record of the task has allotstatus "B"
            // or the task has no records.
            if (count == 0) {
                record.put(KEY_SUCCESS, false);
                record.put(KEY_MESSAGE,
                        ResManager.loadKDString("核算任务下没有“已审核”且分摊状态不为“已生成”的核算记录，无法生成分摊明细。",
                                "HSCSCostAllotDetailService_17",
                                "swc-hscs-mservice",
                                new Object[0]));
                return false;
            }
            return true;
        }
        // 2.薪资档案不为空时，查询核算人员是否存在
        String strategy = MapUtils.getString(record, "strategy");
        // The strategy shapes this query: "2" filters by the given files, "3" drops records with
        // allotstatus "B", and "1" takes every record of the task.
        DynamicObject[] calPersonArr = queryCalPersonIdsByCalTaskId(calTaskId, salaryFileIds, strategy);
        if (SWCArrayUtils.isEmpty(calPersonArr)) {
            record.put(KEY_SUCCESS, false);
            record.put(KEY_MESSAGE,
                    ResManager.loadKDString("核算任务下没有“已审核”且分摊状态不为“已生成”的核算记录，无法生成分摊明细。",
                            "HSCSCostAllotDetailService_17",
                            "swc-hscs-mservice",
                            new Object[0]));
            return false;
        }
        // 3.检验是否存在未生成分摊明细的档案
        List<Long> calSalaryFileIds = Arrays.stream(calPersonArr)
                .map(dy -> dy.getLong("salaryfile.id"))
                .collect(Collectors.toList());
        // Slices of 1000 ids keep each IN filter bounded, and the loop returns true at the first
        // slice that still has a file without detail. Example: files 1, 2 and 3 with details for 1
        // and 2 leave file 3, so the check passes. With details for all three, every slice empties
        // and the loop ends in failure.
        List<List<Long>> subList = Lists.partition(calSalaryFileIds, 1000);
        for (List<Long> salaryFileIdSubList : subList) {
            Set<Long> existsSalaryFileIds = Sets.newHashSet(getExistSalaryFileNumber(calTaskId, salaryFileIdSubList));
            // 复制一份再移除，避免修改分批的源列表
            List<Long> remainSalaryFileIds = new ArrayList<>(salaryFileIdSubList);
            remainSalaryFileIds.removeAll(existsSalaryFileIds);
            if (!remainSalaryFileIds.isEmpty()) {
                return true;
            }
        }
        record.put(KEY_SUCCESS, false);
        record.put(KEY_MESSAGE, ResManager.loadKDString("核算任务下没有符合条件的档案，无法生成分摊明细。",
                "HSCSCostAllotDetailService_18", "swc-hscs-mservice", new Object[0]));
        return false;
    }

    /**
     * 薪资档案存在校验
     *
     * @param record 入参
     * @return 校验是否通过
     */
    private boolean checkSalaryFileExists(Map<String, Object> record) {
        // Each requested id must match an hsas_salaryfile row. Missing ids are listed in input
        // order and joined with "、", so a repeated missing id appears twice.
        List<Long> salaryFileIds = getLongList((List<Object>) record.get("salaryfiles"));
        QFilter sfFilter = new QFilter("id", "in", salaryFileIds);
        SWCDataServiceHelper sfHelper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] salaryFiles = sfHelper.query("id", new QFilter[]{sfFilter});
        Set<Long> salaryFileIdsInDB = Arrays.stream(salaryFiles)
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toSet());
        List<Long> notExistsList = new ArrayList<>(10);
        for (Long salaryFileId : salaryFileIds) {
            if (!salaryFileIdsInDB.contains(salaryFileId)) {
                notExistsList.add(salaryFileId);
            }
        }
        if (CollectionUtils.isNotEmpty(notExistsList)) {
            record.put(KEY_SUCCESS, false);
            record.put(KEY_MESSAGE, MessageFormat.format(
                    ResManager.loadKDString("薪资档案不存在：“{0}”。",
                            "HSCSCostAllotDetailService_7", "swc-hscs-mservice", new Object[0]),
                    notExistsList.stream().map(item -> String.valueOf(item)).collect(Collectors.joining("、"))));
            return false;
        }
        return true;
    }

    /**
     * 薪资档案关联的工资核算任务是否跟传入的工资核算任务一致
     *
     * @param record 入参
     * @return 校验是否通过
     */
    private boolean checkSalaryFileCalTask(Map<String, Object> record) {
        List<Long> salaryFileIds = getLongList((List<Object>) record.get("salaryfiles"));
        Long calTaskId = MapUtils.getLong(record, "caltask");
        // A file passes only when some calculation record of this task references it. A file used
        // only by other tasks is reported as inconsistent.
        SWCDataServiceHelper cpHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("caltask", "=", calTaskId);
        calPersonFilter.and("salaryfile.id", "in", salaryFileIds);
        DynamicObject[] calPersons = cpHelper.query("salaryfile.id", new QFilter[]{calPersonFilter});
        Set<Long> correctSalaryFileIds = Arrays.stream(calPersons)
                .map(dy -> dy.getLong("salaryfile.id"))
                .collect(Collectors.toSet());
        List<Long> invalidIds = new ArrayList<>(10);
        for (Long salaryFileId : salaryFileIds) {
            if (!correctSalaryFileIds.contains(salaryFileId)) {
                invalidIds.add(salaryFileId);
            }
        }
        if (CollectionUtils.isNotEmpty(invalidIds)) {
            record.put(KEY_SUCCESS, false);
            record.put(KEY_MESSAGE,
                    MessageFormat.format(ResManager.loadKDString("薪资档案关联的核算名单的核算任务与当前传入的核算任务不一致：“{0}”。",
                                    "HSCSCostAllotDetailService_8", "swc-hscs-mservice", new Object[0]),
                            invalidIds.stream().map(item -> String.valueOf(item)).collect(Collectors.joining("、"))));
            return false;
        }
        return true;
    }

    /**
     * 检查薪资档案是否生成分摊结构
     *
     * @param record 入参
     * @return 校验是否通过
     */
    private boolean checkCostSetupExists(Map<String, Object> record) {
        List<Long> salaryFileIds = getLongList((List<Object>) record.get("salaryfiles"));
        Long calTaskId = MapUtils.getLong(record, "caltask");
        // Every file must have at least one pcs_costsetuprst row for this task. Unlike
        // isOwnCostSetUp, no period or org condition is applied here.
        DynamicObject[] costSetupArr = queryCostSetUpArr(calTaskId, salaryFileIds);
        Set<Long> costSetupSalaryFileIds = Arrays.stream(costSetupArr)
                .map(dy -> dy.getLong("salaryfile.id"))
                .collect(Collectors.toSet());
        List<Long> unGenerateIds = new ArrayList<>(10);
        for (Long salaryFileId : salaryFileIds) {
            if (!costSetupSalaryFileIds.contains(salaryFileId)) {
                unGenerateIds.add(salaryFileId);
            }
        }
        if (CollectionUtils.isNotEmpty(unGenerateIds)) {
            record.put(KEY_SUCCESS, false);
            record.put(KEY_MESSAGE,
                    MessageFormat.format(ResManager.loadKDString("所选薪资档案“{0}”未生成分摊结构，不能生成分摊明细。",
                                    "HSCSCostAllotDetailService_9", "swc-hscs-mservice", new Object[0]),
                            unGenerateIds.stream().map(item -> String.valueOf(item)).collect(Collectors.joining("、"))));
            return false;
        }
        return true;
    }

    /**
     * Returns cost-setup result rows for the task, limited to the given salary files. Only caltask
     * and salaryfile are loaded, which is all checkCostSetupExists reads.
     */
    private DynamicObject[] queryCostSetUpArr(Long calTaskId, List<Long> salaryfileList) {
        SWCDataServiceHelper costSetupRstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        QFilter calTaskFilter = new QFilter("caltask.id", "=", calTaskId);
        calTaskFilter.and(new QFilter("salaryfile.id", "in", salaryfileList));
        String properties = "caltask,salaryfile";
        return costSetupRstHelper.query(properties, new QFilter[]{calTaskFilter});
    }

    /**
     * 过滤入参，仅保留保留字段列表中的字段
     *
     * @param record 入参
     */
    private void filterParamRetentionFields(Map<String, Object> record) {
        // Removes entries through the iterator, because removing them through the map itself
        // during this loop is rejected by fail-fast map iterators.
        Iterator<Map.Entry<String, Object>> iterator = record.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();

            if (!RESERVE_FIELDS.contains(entry.getKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * 获取指定币别的汇率
     *
     * @param oriCurId，源币别
     * @param targetCurId，目标币别
     * @param exrateDate，汇率查询日期
     * @param exrateTableId，汇率表
     * @return ExchangeRateInfo
     */
    private ExchangeRateInfo getExrate(Long oriCurId, Long targetCurId, Date exrateDate, Long exrateTableId) {
        // When the currencies are the same, returns a new info object holding only a rate of 1. It
        // is neither looked up nor cached.
        if (oriCurId.equals(targetCurId)) {
            ExchangeRateInfo exchangeRateInfo = new ExchangeRateInfo();
            exchangeRateInfo.setExchangeRate(BigDecimal.ONE);
            return exchangeRateInfo;
        }
        // The cache key combines both currency ids, the rate table and the date as yyyyMMdd. For
        // example, currencies 1 and 2 in table 3 give "exrate_1_2_3_" followed by the date digits.
        String exrateKey = String.format("exrate_%d_%d_%d_%s", oriCurId, targetCurId, exrateTableId,
                SWCDateTimeUtils.format(exrateDate, "yyyyMMdd"));
        ExchangeRateInfo exchangeRateInfo = exrateMap.get(exrateKey);
        if (exchangeRateInfo == null) {
            exchangeRateInfo = ExchangeRateHelper.getExchangeRateInfo(oriCurId, targetCurId, exrateTableId, exrateDate);
            // 没有取到汇率时返回null
            if (exchangeRateInfo == null || exchangeRateInfo.getExchangeRate() == null) {
                return null;
            }
            // Only successful lookups are cached, so a missing rate is queried again on every
            // later call with the same key.
            exrateMap.put(exrateKey, exchangeRateInfo);
        }
        return exchangeRateInfo;
    }

    /**
     * 查找核算名单
     *
     * @param calTaskId   工资核算任务ID
     * @param salaryFileList   档案ID列表
     * @param strategy 生成策略，2：部分档案生成
     * @return 核算名单
     */
    private DynamicObject[] queryCalPersonIdsByCalTaskId(Long calTaskId, List<Long> salaryFileList, String strategy) {
        QFilter calPersonFilter = new QFilter("caltask", "=", calTaskId);

        // The file filter applies only to strategy "2" with a non-empty list. With an empty list,
        // every calculation record of the task is returned.
        if ("2".equals(strategy) && !CollectionUtils.isEmpty(salaryFileList)) {
            calPersonFilter.and(new QFilter("salaryfile.id", "in", salaryFileList));
        }
        if (SWCStringUtils.equals("3", strategy)) {
            calPersonFilter.and(new QFilter("allotstatus", "!=", "B"));
        }
        SWCDataServiceHelper calPersonHelper =
                new SWCDataServiceHelper("hsas_calperson");
        return calPersonHelper.query("id,caltask.id,salaryfile.id",
                new QFilter[]{calPersonFilter});
    }

    /**
     * 获取已生成分摊明细的薪资档案id列表
     * @param calTaskId 工资核算任务ID
     * @param salaryFileIdSubList 薪资档案ID列表
     * @return 存在的薪资档案id列表
     */
    private List<Long> getExistSalaryFileNumber(Long calTaskId, List<Long> salaryFileIdSubList) {
        // Returns one id per matching detail row, so a file with several details appears several
        // times. checkCalPerson turns the list into a set before comparing.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter taskQFilter = new QFilter("caltask.id", "=", calTaskId);
        taskQFilter.and(new QFilter("salaryfile.id", "in", salaryFileIdSubList));
        DynamicObject[] queryResult = helper.query(
                "salaryfile.id", new QFilter[]{taskQFilter});
        List<Long> salaryFileList = new ArrayList<>(queryResult.length);
        for (DynamicObject dynamicObject : queryResult) {
            long salaryFileId = dynamicObject.getLong("salaryfile.id");
            salaryFileList.add(salaryFileId);
        }
        return salaryFileList;
    }

    /**
     * Returns null, not an empty list, for a null or empty input, and callers handle that through
     * CollectionUtils.isEmpty. Each element goes through getNumber: Integer 3 becomes 3L, the
     * string "12" becomes 12L, "1.5" parses to 1.5 and truncates to 1L, and any other element type
     * becomes a null entry.
     */
    private List<Long> getLongList(List<Object> objects) {
        if (CollectionUtils.isEmpty(objects)) {
            return null;
        }
        List<Long> longList = new ArrayList<>(objects.size());
        for (Object obj : objects) {
            Number answer = getNumber(obj);
            Long value;
            if (answer == null) {
                value = null;
            } else {
                value = answer instanceof Long ? (Long) answer : answer.longValue();
            }
            longList.add(value);
        }
        return longList;
    }

    /**
     * 解析出来一个数字
     *
     * @param value 可能是数字或者字符串的输入信息
     * @return 解析得到的数字，无法识别的类型返回null
     */
    public static Number getNumber(Object value) {
        // Numbers pass through unchanged, and null or any other type gives null. Strings are
        // parsed with the default-locale NumberFormat; a ParseException is logged and rethrown as
        // a KDBizException, which doVerifyAndSave turns into a generic failure.
        Number answer = null;
        if (value != null) {
            if (value instanceof Number) {
                answer = (Number) value;
            } else if (value instanceof String) {
                try {
                    String text = (String) value;
                    answer = NumberFormat.getInstance().parse(text);
                } catch (ParseException ex) {
                    LOGGER.error("getNumber error", ex);
                    throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
                }
            }
        }
        return answer;
    }
}
