/*
 * Exercises the two cost services against the sample store: HSCSCostService builds cost allocation
 * structures per salary archive, and HSCSCostAllotDetailService builds allocation details per
 * calculated person. Each request is a map whose "data" list carries one record map. The services
 * write "success", "message" and new task ids back into that same record, and the assertions read
 * them from there. The store is loaded before every test, and calls that start background work are
 * followed by ThreadPools.awaitIdle so the assertions see finished writes.
 */
package kd.swc.hscs.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class CostServicesTest {

    /**
     * JUnit 4 creates a new test instance for each test method, so each test gets fresh service
     * objects; the refusal helper for details still builds its own, for the reason given there.
     */
    private final HSCSCostService costService = new HSCSCostService();

    private final HSCSCostAllotDetailService allotService = new HSCSCostAllotDetailService();

    @Before
    public void loadSampleStore() throws Exception {
        Store.load(Paths.get("stubs/data/store.json"));
    }

    /**
     * Builds one request record. With no archive ids the "salaryfiles" key is left out entirely
     * rather than set to an empty list, which is what the strategy "2" refusal for details needs.
     * Any ids go into a modifiable ArrayList, not the fixed-size list from Arrays.asList.
     */
    private static Map<String, Object> record(Object calTask, String strategy, Long... salaryFiles) {
        Map<String, Object> record = new HashMap<>();
        record.put("caltask", calTask);
        record.put("strategy", strategy);
        if (salaryFiles.length > 0) {
            record.put("salaryfiles", new ArrayList<>(Arrays.asList(salaryFiles)));
        }
        return record;
    }

    /**
     * Wraps a record as the only element of "data". The record is passed by reference, so answers
     * the service puts into it are visible to the test afterwards.
     */
    private static Map<String, Object> request(Map<String, Object> record) {
        Map<String, Object> request = new HashMap<>();
        request.put("data", new ArrayList<>(Collections.singletonList(record)));
        return request;
    }

    /**
     * Gives the rows of an entity whose property equals the value, queried with an empty field
     * list.
     */
    private static DynamicObject[] rows(String entity, String property, Object value) {
        return new SWCDataServiceHelper(entity).query("", new QFilter(property, "=", value).toArray());
    }

    /**
     * Reads one row by id, changes a single property and saves it back through Store.save; the
     * tests use this to set up a state the sample data lacks.
     */
    private static void change(String entity, long id, String property, Object value) {
        DynamicObject row = new SWCDataServiceHelper(entity).queryOne(id);
        row.set(property, value);
        Store.save(entity, row);
    }

    @Test
    public void generateCostSetUpWritesAStructurePerArchive() throws Exception {
        // The record holds only "caltask" and "strategy". The key-set check below expects the
        // service to add "costallocationtask", "salaryfiles" and "success" to it.
        Map<String, Object> record = record(900L, "1");
        costService.generateCostSetUp(request(record));
        ThreadPools.awaitIdle();

        assertEquals(Boolean.TRUE, record.get("success"));
        assertEquals(new HashSet<>(Arrays.asList("caltask", "strategy", "costallocationtask", "salaryfiles", "success")), record.keySet());
        DynamicObject[] setUps = rows("pcs_costsetuprst", "caltask", 900L);
        assertEquals(1, setUps.length);
        assertEquals(1001L, setUps[0].getLong("salaryfile"));
        assertEquals(10L, setUps[0].getLong("hrorg"));
        assertEquals("1", setUps[0].getString("enable"));
        // The structure row must point at the allocation task whose id came back in the record.
        // That task must be at status "1" both in the store and in the "pcs" app cache, under a
        // key ending in the task id 900.
        assertEquals(record.get("costallocationtask"), setUps[0].get("costallocation"));
        assertEquals("1", new SWCDataServiceHelper("pcs_costallocation").queryOne(record.get("costallocationtask")).getString("costtaskstatus"));
        assertEquals(1, SWCAppCache.get("pcs").get("cache_costallocation_key_900", CostAllocationProgressInfo.class).getStatus());
        assertEquals(1, rows("pcs_costrecord", "caltask", 900L).length);

        // A second run for task 900 with a fresh record must not add another allocation task, so
        // the count stays at one.
        costService.generateCostSetUp(request(record(900L, "1")));
        ThreadPools.awaitIdle();
        assertEquals(1, rows("pcs_costallocation", "caltask", 900L).length);
    }

    @Test
    public void generateCostSetUpRefusesRecordsThatFailACheck() {
        // Each refusal is synchronous, and the message comes back in the record without waiting on
        // the thread pools. The cases cover a missing task, an unknown strategy "9", an unknown
        // archive 1099, an archive 1004 whose calculation list belongs to another task, and task
        // 901 with no qualifying archive.
        assertCostSetUpFailure("字段“caltask”必填。", record(null, "1"));
        assertCostSetUpFailure("生成策略不存在。", record(900L, "9"));
        assertCostSetUpFailure("薪资档案不存在：“1099”。", record(900L, "2", 1099L));
        assertCostSetUpFailure("薪资档案关联的核算名单的核算任务与当前传入的核算任务不一致：“1004”。", record(900L, "2", 1004L));
        assertCostSetUpFailure("核算任务“901”：任务下没有符合条件的档案，无法生成分摊结构。", record(901L, "3", 1001L));
        // Putting allocation task 1500 into status "2" makes it count as still calculating, and
        // the next record must be refused for that reason.
        change("pcs_costallocation", 1500L, "costtaskstatus", "2");
        assertCostSetUpFailure("核算任务“901”：分摊结构计算任务正在计算中，无法生成分摊结构。", record(901L, "1"));
        // The refusals above are expected to leave task 901 with three structure rows.
        assertEquals(3, rows("pcs_costsetuprst", "caltask", 901L).length);
    }

    /**
     * Runs one record and checks the exact failure text; "success" must be Boolean FALSE, not
     * merely absent.
     */
    private void assertCostSetUpFailure(String message, Map<String, Object> record) {
        costService.generateCostSetUp(request(record));
        assertEquals(Boolean.FALSE, record.get("success"));
        assertEquals(message, record.get("message"));
    }

    @Test
    public void generateCostSetUpDirectlyCompletesTheAllocation() throws Exception {
        // Task 1500 is set to calculating ("2") with a count of 2. The first call, for archive
        // 1003, leaves it at "2". Only the second call, for 1001, brings it back to "1".
        change("pcs_costallocation", 1500L, "costtaskstatus", "2");
        change("pcs_costallocation", 1500L, "count", 2L);
        costService.generateCostSetUp(1500L, 1L, 1200L, 901L, Arrays.asList(1003L), "1");
        ThreadPools.awaitIdle();
        assertEquals("2", new SWCDataServiceHelper("pcs_costallocation").queryOne(1500L).getString("costtaskstatus"));
        costService.generateCostSetUp(1500L, 1L, 1200L, 901L, Arrays.asList(1001L), "1");
        ThreadPools.awaitIdle();

        // Task 1500 must end with four structure rows, and archive 1001 must have exactly one row
        // in the whole entity.
        assertEquals(4, rows("pcs_costsetuprst", "costallocation", 1500L).length);
        assertEquals(1, rows("pcs_costsetuprst", "salaryfile", 1001L).length);
        assertEquals("1", new SWCDataServiceHelper("pcs_costallocation").queryOne(1500L).getString("costtaskstatus"));
    }

    @Test
    public void generateAllotDetailsWritesADetailPerPersonAndStructure() throws Exception {
        // Strategy "1" with no archive list covers the whole of task 901, and the new allocation
        // task id must come back in "costallottask".
        Map<String, Object> record = record(901L, "1");
        allotService.generateAllotDetails(request(record));
        ThreadPools.awaitIdle();

        assertEquals(Boolean.TRUE, record.get("success"));
        assertNotNull(record.get("costallottask"));
        Map<Long, Long> setUpByPerson = new HashMap<>();
        for (DynamicObject detail : rows("pcs_allotdetail", "allottask", record.get("costallottask"))) {
            setUpByPerson.put(detail.getLong("calperson"), detail.getLong("costsetup"));
        }
        // Persons 6001, 6002 and 6003 must each have a detail, tied to structures 1501, 1502 and
        // 1503 in that order, and no other person may appear.
        Map<Long, Long> expected = new HashMap<>();
        expected.put(6001L, 1501L);
        expected.put(6002L, 1502L);
        expected.put(6003L, 1503L);
        assertEquals(expected, setUpByPerson);
        // Person 6002's allotstatus becomes "B", while 6004, which gets no detail, keeps a null
        // allotstatus.
        assertEquals("B", new SWCDataServiceHelper("hsas_calperson").queryOne(6002L).getString("allotstatus"));
        assertNull(new SWCDataServiceHelper("hsas_calperson").queryOne(6004L).getString("allotstatus"));
        // The new allocation task must be at status "1" and carry HR organisation 10.
        DynamicObject allotTask = new SWCDataServiceHelper("pcs_allottask").queryOne(record.get("costallottask"));
        assertEquals("1", allotTask.getString("costtaskstatus"));
        assertEquals(10L, allotTask.getLong("hrorg"));
    }

    @Test
    public void generateAllotDetailDirectlyTakesTheGivenPersons() throws Exception {
        allotService.generateAllotDetail(901L, 1L, Arrays.asList(6001L), "1", new ArrayList<>(), null);
        ThreadPools.awaitIdle();

        // Only the listed person 6001 gets a detail, even though task 901 has other persons.
        DynamicObject[] details = rows("pcs_allotdetail", "caltask", 901L);
        assertEquals(1, details.length);
        assertEquals(6001L, details[0].getLong("calperson"));
        assertEquals("1", rows("pcs_allottask", "caltask", 901L)[0].getString("costtaskstatus"));
    }

    @Test
    public void generateAllotDetailsRefusesRecordsThatFailACheck() {
        // Refusals in order: an unknown strategy "7", strategy "2" without archives, an archive
        // 1003 that has no structure, and task 900, which has no structures to build details from.
        assertAllotFailure("生成策略不存在。", record(901L, "7"));
        assertAllotFailure("生成策略为“部分档案生成”，薪资档案必填。", record(901L, "2"));
        assertAllotFailure("所选薪资档案“1003”未生成分摊结构，不能生成分摊明细。", record(901L, "2", 1003L));
        assertAllotFailure("核算任务没有生成分摊结构，无法生成分摊明细。", record(900L, "1"));
        // With person 6004 deleted, the archive pair 1001 and 1003 is refused with a mismatch that
        // names 1003.
        new SWCDataServiceHelper("hsas_calperson").deleteByFilter(new QFilter("id", "=", 6004L).toArray());
        assertAllotFailure("薪资档案关联的核算名单的核算任务与当前传入的核算任务不一致：“1003”。", record(901L, "2", 1001L, 1003L));
        // Removing the exchange-rate rows with orgcur 2 leaves the currency conversion without a
        // rate, so a whole-task run fails on the missing rate.
        new SWCDataServiceHelper("bd_exrate_tree").deleteByFilter(new QFilter("orgcur", "=", 2L).toArray());
        assertAllotFailure("在“基准汇率表”汇率表中，未找到日期为2024-02-29“美元”兑“人民币”的汇率。", record(901L, "1"));
        // No refusal may leave an allocation task behind for task 901.
        assertEquals(0, rows("pcs_allottask", "caltask", 901L).length);
    }

    private static void assertAllotFailure(String message, Map<String, Object> record) {
        // A new service each time: an instance keeps the exchange rates it has found.
        new HSCSCostAllotDetailService().generateAllotDetails(request(record));
        assertEquals(Boolean.FALSE, record.get("success"));
        assertEquals(message, record.get("message"));
    }
}
