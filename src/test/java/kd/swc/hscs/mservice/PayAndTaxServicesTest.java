/*
 * Exercises pay detail creation, salary slip release and recovery, tax source values and tax API
 * task dispatch against the sample store. Most calls here are synchronous and answer per person
 * id, so the tests compare those answers with the rows they read back. Only calSalarySlipRelease
 * and calSalarySlipRecover are followed by ThreadPools.awaitIdle. Persons 6003 and 6004 are
 * calculated persons of record 9011, 6001 is on task 901 but not finished, and 5001 is not on the
 * task.
 */
package kd.swc.hscs.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.vo.PayDetailResult;

public class PayAndTaxServicesTest {

    private static final Long TASK = 901L;

    private final PayDetailService payDetailService = new PayDetailService();

    private final SalarySlipService salarySlipService = new SalarySlipService();

    @Before
    public void loadSampleStore() throws Exception {
        Store.load(Paths.get("stubs/data/store.json"));
    }

    /**
     * Gives the pay detail rows of one person, found by the calperson property.
     */
    private static DynamicObject[] payDetails(long calPersonId) {
        return new SWCDataServiceHelper("hsas_paydetail").query("", new QFilter("calperson", "=", calPersonId).toArray());
    }

    private static String payslipStatus(long calPersonId) {
        return new SWCDataServiceHelper("hsas_calperson").queryOne(calPersonId).getString("payslipstatus");
    }

    @Test
    public void synCreatePayDetailWritesCalculatedPersonsOfTheTask() {
        // One success among failures makes the overall isSuccess false. Here 6003 succeeds, 6001
        // is not finished and 5001 is outside the task, each failing with its own message.
        PayDetailResult result = payDetailService.synCreatePayDetail(Arrays.asList(6003L, 6001L, 5001L), CreatePayDetailType.NORMAL, TASK);

        assertEquals(false, result.isSuccess());
        assertEquals(Arrays.asList(6003L), result.getSuccessIds());
        assertEquals("核算人员未计算完成。", result.getFailMap().get(6001L));
        assertEquals("核算人员不在该核算任务中。", result.getFailMap().get(5001L));
        // A NORMAL detail is stored with type "0" and the salary file 1002 of person 6003.
        DynamicObject[] details = payDetails(6003L);
        assertEquals(1, details.length);
        assertEquals(1002L, details[0].getLong("salaryfile"));
        assertEquals("0", details[0].getString("type"));
    }

    @Test
    public void payDetailsAreCreatedOnceAndResentOnlyWhenTheyExist() {
        payDetailService.synCreatePayDetail(Arrays.asList(6003L), CreatePayDetailType.NORMAL, TASK);
        // Keeps the id of the first detail to show below that a resend replaces the row rather
        // than updating it in place.
        long firstId = payDetails(6003L)[0].getLong("id");

        // A second NORMAL run for 6003 is refused. RESEND works only where a detail already
        // exists, so 6004, which has none, is refused.
        PayDetailResult again = payDetailService.synCreatePayDetail(Arrays.asList(6003L), CreatePayDetailType.NORMAL, TASK);
        assertEquals("已生成发放明细，不可重复生成。", again.getFailMap().get(6003L));
        PayDetailResult resent = payDetailService.synCreatePayDetail(Arrays.asList(6003L, 6004L), CreatePayDetailType.RESEND, TASK);
        assertEquals(Arrays.asList(6003L), resent.getSuccessIds());
        assertEquals("未生成发放明细，不可重新生成。", resent.getFailMap().get(6004L));
        // After the resend, 6003 still has one detail, now of type "1", under a new id.
        assertEquals(1, payDetails(6003L).length);
        assertEquals("1", payDetails(6003L)[0].getString("type"));
        assertEquals(false, firstId == payDetails(6003L)[0].getLong("id"));
    }

    @Test
    public void synCreatePayDetailsAnswersInMapForm() {
        // The map form takes "dataList", "calpayrolltaskid" and a type code "0". The outer
        // "success" reports the call, and the inner one in "data" reports the creation.
        Map<String, Object> param = new HashMap<>();
        param.put("dataList", Arrays.asList(6004L));
        param.put("calpayrolltaskid", TASK);
        param.put("type", "0");
        Map<String, Object> response = payDetailService.synCreatePayDetails(param);

        assertEquals(true, response.get("success"));
        Map<String, Object> data = (Map<String, Object>) response.get("data");
        assertEquals(true, data.get("success"));
        assertEquals("[6004]", String.valueOf(data.get("successIds")));

        param.put("type", "7");
        assertEquals("type is not exist", payDetailService.synCreatePayDetails(param).get("message"));
        // With both the type and the list wrong, the missing dataList is reported, so that check
        // comes before the type check.
        param.remove("dataList");
        assertEquals("dataList isempty", payDetailService.synCreatePayDetails(param).get("message"));
    }

    @Test
    public void releaseSalarySlipForSyncReleasesTheRecordsCalculatedPersons() {
        // Record 9011 has two persons: 6003 is released to payslip status "1", while 6004 is
        // refused because its slip is already released.
        Map<Long, Map<String, Object>> response = salarySlipService.releaseSalarySlipForSync(9011L);

        assertEquals(2, response.size());
        assertEquals(true, response.get(6003L).get("success"));
        assertEquals("1", payslipStatus(6003L));
        assertEquals(false, response.get(6004L).get("success"));
        assertEquals("工资条已发布，不可重复发布。", response.get(6004L).get("message"));
    }

    @Test
    public void calSalarySlipReleaseAndRecoverRunInTheBackground() throws Exception {
        // Both background calls answer an empty string at once, so the status is checked only
        // after the pool is idle. The recovery then returns both 6003 and 6004 to "0".
        assertEquals("", salarySlipService.calSalarySlipRelease(9011L));
        ThreadPools.awaitIdle();
        assertEquals("1", payslipStatus(6003L));

        assertEquals("", salarySlipService.calSalarySlipRecover(9011L));
        ThreadPools.awaitIdle();
        assertEquals("0", payslipStatus(6003L));
        assertEquals("0", payslipStatus(6004L));
    }

    @Test
    public void recoverSalarySlipForSyncRefusesPersonsNotReleased() {
        // Mirrors the release: 6004, released in the sample data, is recovered to "0", while 6003,
        // never released, is refused.
        Map<Long, Map<String, Object>> response = salarySlipService.recoverSalarySlipForSync(9011L);

        assertEquals(true, response.get(6004L).get("success"));
        assertEquals("0", payslipStatus(6004L));
        assertEquals("工资条未发布，无需撤回。", response.get(6003L).get("message"));
    }

    @Test
    public void getTaxSourceItemResultValueGivesTheItemValuesOfCalculatedPersons() {
        Map<String, Object> params = new HashMap<>();
        // Every parameter, including the person ids in "data", is passed as a string; the answer
        // gives the id back as a Long.
        params.put("calTaskId", "901");
        params.put("calRecordId", "9011");
        params.put("operateKey", "taxpush");
        params.put("calBatchId", "1");
        params.put("data", Arrays.asList("6004"));
        Map<String, Object> result = new CalTableService().getTaxSourceItemResultValue(params);

        assertEquals(true, result.get("success"));
        Map<String, Object> person = ((List<Map<String, Object>>) result.get("data")).get(0);
        assertEquals(6004L, person.get("calPersonId"));
        assertEquals(9000L, ((Map<String, Object>) person.get("itemValues")).get("BASE"));

        // One person that is missing or not calculated fails the whole call. The message lists
        // only the failing ids in brackets, here 6001. An empty map is refused as missing
        // parameters.
        params.put("data", Arrays.asList("6004", "6001"));
        result = new CalTableService().getTaxSourceItemResultValue(params);
        assertEquals(false, result.get("success"));
        assertEquals("核算人员不存在或未计算：[6001]", result.get("message"));
        assertEquals("接口参数不能为空，请检查。", new CalTableService().getTaxSourceItemResultValue(new HashMap<>()).get("message"));
    }

    @Test
    public void dispatchByTaxUnitSendsThePendingTasksOnce() {
        // Tax unit 50 has two pending tasks: the first dispatch sends both and the second finds
        // none, so a sent task is not sent again. Sent task 7300 gets status "1" and an accept id,
        // while 7302 is left at "0".
        TaxApiTaskExecService service = new TaxApiTaskExecService();
        assertEquals(2, service.dispatchByTaxUnit(50L));
        assertEquals(0, service.dispatchByTaxUnit(50L));

        DynamicObject task = new SWCDataServiceHelper("hsas_taxapitask").queryOne(7300L);
        assertEquals("1", task.getString("status"));
        assertNotNull(task.getString("acceptid"));
        assertEquals("0", new SWCDataServiceHelper("hsas_taxapitask").queryOne(7302L).getString("status"));
    }

    @Test
    public void callBackQueryByAcceptIdAnswersFromTheStoredTask() {
        TaxApiTaskExecService service = new TaxApiTaskExecService();
        // The task id and accept id are passed as strings and must belong together. Task 7303 with
        // its own accept id answers with its stored status, while task 7300 with that same accept
        // id fails.
        Map<String, Object> answer = service.callBackQueryByAcceptId("7303", "ACC-7303");
        assertEquals(true, answer.get("success"));
        assertEquals("1", answer.get("status"));
        assertEquals("ACC-7303", answer.get("acceptId"));

        assertEquals(false, service.callBackQueryByAcceptId("7300", "ACC-7303").get("success"));
    }
}
