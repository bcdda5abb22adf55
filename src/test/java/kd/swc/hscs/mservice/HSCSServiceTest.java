/*
 * Exercises HSCSService, which takes the calculation persons of task 901 through calculation,
 * pre-tax and after-tax calculation, cancellation, tax error handling, attendance integration and
 * formula simulation. Each test calls one service method. It then reads person rows of
 * hsas_calperson back from the sample store, or checks the answers the method returns, keyed by
 * person id. Calls that continue in the background are followed by ThreadPools.awaitIdle before
 * the assertions.
 */
package kd.swc.hscs.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class HSCSServiceTest {

    /**
     * The calculation task used by every test; persons 6001 to 6004 belong to it, while 5001 does
     * not.
     */
    private static final Long TASK = 901L;

    private final HSCSService service = new HSCSService();

    @Before
    public void loadSampleStore() throws Exception {
        Store.load(Paths.get("stubs/data/store.json"));
    }

    /**
     * Reads the person's current row by id from hsas_calperson.
     */
    private static DynamicObject person(long id) {
        return new SWCDataServiceHelper("hsas_calperson").queryOne(id);
    }

    /**
     * Keys the answers by "calPersonId"; if two answers share an id, the later one wins.
     */
    private static Map<Long, Map<String, Object>> byPerson(List<Map<String, Object>> results) {
        Map<Long, Map<String, Object>> byPerson = new HashMap<>();
        results.forEach(result -> byPerson.put((Long) result.get("calPersonId"), result));
        return byPerson;
    }

    @Test
    public void calculateMarksThePersonsOfTheTask() throws Exception {
        service.calculate(TASK, 9100L, "normal", false);
        ThreadPools.awaitIdle();

        // A person whose calculation succeeds gets status "2" and the record id 9100; one whose
        // archive version is missing gets "3" with a message.
        assertEquals("2", person(6001L).getString("calstatus"));
        assertEquals(9100L, person(6001L).getLong("calrecord"));
        // 6003's archive version 2099 is not in the store.
        assertEquals("3", person(6003L).getString("calstatus"));
        assertEquals("档案版本不存在。", person(6003L).getString("errormsg"));
    }

    @Test
    public void syncSalaryCalReturnsEachPersonsStatus() {
        // The synchronous variant answers for each of the four persons of the task, with the
        // status under "calStatus" and any failure text under "message".
        Map<Long, Map<String, Object>> results = byPerson(service.syncSalaryCal(TASK, 9100L, "normal"));

        assertEquals(4, results.size());
        assertEquals("2", results.get(6002L).get("calStatus"));
        assertEquals("3", results.get(6003L).get("calStatus"));
        assertEquals("档案版本不存在。", results.get(6003L).get("message"));
    }

    @Test
    public void cancelCalResetsAllPersonsOfTheRecord() throws Exception {
        // An empty person list with record 9011 reaches every person of that record. Persons 6003
        // and 6004 return to status "0" with no record, while 6002 is left at "1".
        service.cancelCal(TASK, 9011L, Collections.emptyList(), "0");
        ThreadPools.awaitIdle();

        for (long id : new long[]{6003L, 6004L}) {
            assertEquals("0", person(id).getString("calstatus"));
            assertNull(person(id).get("calrecord"));
        }
        assertEquals("1", person(6002L).getString("calstatus"));
    }

    @Test
    public void syncCancelCalRefusesAPersonNotCalculated() {
        // Person 6001 has not been calculated, so cancelling it is refused with a message. Person
        // 6004 in the same call is still cancelled and reset to "0".
        Map<Long, Map<String, Object>> results = byPerson(service.syncCancelCal(TASK, 9011L, Arrays.asList(6001L, 6004L), "0"));

        assertEquals(Boolean.FALSE, results.get(6001L).get("success"));
        assertEquals("核算人员未计算，无需撤销。", results.get(6001L).get("message"));
        assertEquals(Boolean.TRUE, results.get(6004L).get("success"));
        assertEquals("0", person(6004L).getString("calstatus"));
    }

    @Test
    public void salaryCalPreTaxReportsPersonsNotOnTheTask() {
        // Person 5001 is outside task 901, so the pre-tax run fails for it and leaves its status
        // at "0", while 6001 moves to "1"; the null third argument is accepted.
        Map<Long, Map<String, Object>> results = byPerson(service.salaryCalPreTax(TASK, Arrays.asList(6001L, 5001L), null));

        assertEquals(Boolean.TRUE, results.get(6001L).get("success"));
        assertEquals("1", person(6001L).getString("calstatus"));
        assertEquals(Boolean.FALSE, results.get(5001L).get("success"));
        assertEquals("0", person(5001L).getString("calstatus"));
    }

    @Test
    public void afterTaxCalMovesOnlyPreTaxCalculatedPersons() throws Exception {
        // After-tax calculation applies only to persons already at pre-tax status. Person 6002,
        // which the cancel test also finds at "1", moves to "2" with record 9100, while 6001 stays
        // at "0".
        service.afterTaxCal(TASK, 9100L, 1L, Arrays.asList(6001L, 6002L), false);
        ThreadPools.awaitIdle();

        assertEquals("2", person(6002L).getString("calstatus"));
        assertEquals(9100L, person(6002L).getLong("calrecord"));
        assertEquals("0", person(6001L).getString("calstatus"));
    }

    @Test
    public void handleTaxDirectCalErrorFailsThePersonsAndCountsThem() {
        Map<Long, String> errors = new HashMap<>();
        errors.put(6004L, "税率缺失");
        // The error map is keyed by person id. Besides failing person 6004, the call records one
        // failure and its message in the app cache named after record 9011, "SWC_CAL_9011".
        service.handleTaxDirectCalError(TASK, 9011L, 1L, errors, "tax");

        assertEquals("3", person(6004L).getString("calstatus"));
        assertEquals("税率缺失", person(6004L).getString("errormsg"));
        assertEquals(Integer.valueOf(1), SWCAppCache.get("SWC_CAL_9011").get("failcount", Integer.class));
        assertEquals("税率缺失", SWCAppCache.get("SWC_CAL_9011").get("errormsg", Map.class).get(6004L));
    }

    @Test
    public void integrateAttDataWritesTheBatchValues() {
        // Batch 7200 is integrated by user 3. Values land under "itemvalues." plus the item code,
        // and the batch ends with status "1", two successes and one failure.
        service.integrateAttData(7200L, 3L);

        assertEquals(300L, person(6001L).get("itemvalues.OVERTIME"));
        assertEquals(8000L, person(6001L).get("itemvalues.BASE"));
        // Uses compareTo rather than equals, because BigDecimal equals also compares scale.
        assertEquals(0, new BigDecimal("150.5").compareTo(person(6002L).getBigDecimal("itemvalues.OVERTIME")));
        DynamicObject batch = new SWCDataServiceHelper("hsas_attintegratebatch").queryOne(7200L);
        assertEquals("1", batch.getString("status"));
        assertEquals(3L, batch.getLong("integrator"));
        assertEquals(2L, batch.getLong("successcount"));
        assertEquals(1L, batch.getLong("failcount"));
    }

    @Test
    public void fetchItemDataTakesTheRequestValuesFirst() {
        // A value given in the request wins. BONUS comes from the request as 1000, while BASE,
        // 8000, comes from the person's stored item values.
        Map<String, Object> response = service.fetchItemData(TASK, 6001L, 7100L, Collections.singletonMap("BONUS", 1000L));

        assertEquals(Boolean.TRUE, response.get("success"));
        Map<String, Object> expected = new HashMap<>();
        expected.put("BASE", 8000L);
        expected.put("BONUS", 1000L);
        assertEquals(expected, response.get("data"));
    }

    @Test
    public void fetchItemDataFailsForUnknownFormulasPersonsAndIds() {
        // Three failure kinds are checked: an unknown formula 7999, a person 5001 not in the task,
        // and a null person id, which is reported as empty input.
        assertFailure("模拟计算公式不存在：7999", service.fetchItemData(TASK, 6001L, 7999L, null));
        assertFailure("核算人员不在该核算任务中：5001", service.fetchItemData(TASK, 5001L, 7100L, null));
        assertFailure("模拟取数接口入参为空。", service.fetchItemData(TASK, null, 7100L, null));
    }

    @Test
    public void analogCalEvaluatesTheFormula() {
        // The request uses camel-case keys. With BONUS 1000 supplied, formula 7100 for person 6001
        // must evaluate to 8500 and echo the values it used under "itemValues".
        Map<String, Object> request = new HashMap<>();
        request.put("calTaskId", TASK);
        request.put("calPersonId", 6001L);
        request.put("formulaId", 7100L);
        request.put("spItemDataMap", Collections.singletonMap("BONUS", 1000L));
        Map<String, Object> response = service.analogCal(request);

        assertEquals(Boolean.TRUE, response.get("success"));
        Map<String, Object> data = (Map<String, Object>) response.get("data");
        assertEquals(8500.0, ((Number) data.get("result")).doubleValue(), 0.0);
        assertEquals(1000L, ((Map<String, Object>) data.get("itemValues")).get("BONUS"));
        assertFailure("模拟计算接口入参为空。", service.analogCal(new HashMap<>()));
    }

    /**
     * A failed answer must still carry a "data" key with a null value, not omit it.
     */
    private static void assertFailure(String message, Map<String, Object> response) {
        assertFalse((Boolean) response.get("success"));
        assertEquals(message, response.get("message"));
        assertNull(response.get("data"));
        assertTrue(response.containsKey("data"));
    }
}
