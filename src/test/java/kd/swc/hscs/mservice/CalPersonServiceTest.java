/*
 * Tests the accounting-list service against a sample store that is reloaded from JSON before each
 * test. It covers archive scene lookup, the background and API adds, list update and refresh, the
 * previous-period comparison and the add lock. Background calls are awaited with
 * ThreadPools.awaitIdle before the tests check the person rows, the progress entry in the "hsas"
 * cache and the task's person count. Most tests use task 900 and archives 1001 to 1004. A null
 * return from the add calls is treated as accepted and a non-null return as refused.
 */
package kd.swc.hscs.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;

public class CalPersonServiceTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own service
     * object.
     */
    private final CalPersonService service = new CalPersonService();

    /**
     * Runs before every test, because many tests save or delete rows that later tests must not
     * see.
     */
    @Before
    public void loadSampleStore() throws Exception {
        Store.load(Paths.get("stubs/data/store.json"));
    }

    /**
     * A null calDate is passed through as null so that the required-field refusal can be tested.
     * The key names must match what getFileScenes reads.
     */
    private static Map<String, Object> sceneParams(List<Long> fileIds, String calDate, Long groupId) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("fileIds", fileIds);
        params.put("calDate", calDate == null ? null : date(calDate));
        params.put("payRollGroupId", groupId);
        return params;
    }

    @Test
    public void getFileScenesGivesTheScenesOfEachArchiveInTheGroup() throws Exception {
        // Asks for the scenes of three archives in group 100 on 15 January 2024.
        Map<String, Object> result = service.getFileScenes(sceneParams(Arrays.asList(1001L, 1002L, 1003L), "2024-01-15", 100L));

        assertEquals(Boolean.TRUE, result.get("success"));
        Map<Object, Object> scenesByFile = new HashMap<>();
        for (Map<String, Object> file : (List<Map<String, Object>>) result.get("data")) {
            // Each data entry carries the archive id under fileId and its scene ids under
            // senceIds, spelled as the service writes it.
            scenesByFile.put(file.get("fileId"), file.get("senceIds"));
        }
        // 1002 starts in March, so only the yearly scene's period meets it; 1003 is in another group.
        Map<Object, Object> expected = new HashMap<>();
        expected.put(1001L, Arrays.asList(300L, 301L));
        expected.put(1002L, Arrays.asList(301L));
        // Sorts each scene list in natural order, so the comparison does not depend on the order
        // the service returns.
        scenesByFile.values().forEach(ids -> ((List<Long>) ids).sort(null));
        assertEquals(expected, scenesByFile);
    }

    @Test
    public void getFileScenesRefusesBadRequestsAndGroups() throws Exception {
        List<Long> tooMany = new ArrayList<>();
        // 1001 ids is one more than the limit of 1000 named in the expected message.
        for (long id = 1; id <= 1001; id++) {
            tooMany.add(id);
        }
        assertFailure("字段“calDate”不能为空。", sceneParams(Arrays.asList(1001L), null, 100L));
        assertFailure("非法入参：档案数量应小于或等于1000个。", sceneParams(tooMany, "2024-01-15", 100L));
        // Group 200 is expected to be disabled and group 999 to have no version. Each request
        // fails on its own condition.
        assertFailure("薪资核算组已被禁用。", sceneParams(Arrays.asList(1003L), "2024-01-15", 200L));
        assertFailure("未找到薪酬核算组版本。", sceneParams(Arrays.asList(1001L), "2024-01-15", 999L));
    }

    private void assertFailure(String message, Map<String, Object> params) {
        Map<String, Object> result = service.getFileScenes(params);
        // The success value is unboxed, so a result with no success entry fails here with an
        // exception instead of an assertion message.
        assertFalse((Boolean) result.get("success"));
        assertEquals(message, result.get("message"));
    }

    private static final Long TASK = 900L;

    private static final String NO_VERSION = "无符合添加条件的档案版本。";

    private static final String EXISTS = "已存在人员，不可重复添加。";

    /**
     * Keys each person of the task by archive id. If two persons share an archive, the later one
     * overwrites the earlier one in the map.
     */
    private static Map<Long, DynamicObject> personsByFile(Long taskId) {
        Map<Long, DynamicObject> persons = new HashMap<>();
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").query("", new QFilter("caltask", "=", taskId).toArray())) {
            persons.put(person.getLong("salaryfile.id"), person);
        }
        return persons;
    }

    private static DynamicObject row(String entity, long id) {
        return new SWCDataServiceHelper(entity).queryOne(id);
    }

    /**
     * Writes the changed row straight to the store, which lets a test set up states such as a
     * calculated person or another version.
     */
    private static void change(String entity, long id, String property, Object value) {
        DynamicObject row = row(entity, id);
        row.set(property, value);
        Store.save(entity, row);
    }

    /**
     * Reads the progress entry that the background add keeps under the task's key in the "hsas"
     * cache.
     */
    private static CalPersonAddProgressInfo addProgress() {
        return SWCAppCache.get("hsas").get(CalPersonHelper.getAddPersonProgresKey(TASK), CalPersonAddProgressInfo.class);
    }

    private static List<Long> list(Long... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }

    /**
     * A null from tryLock means the lock was taken, so the add lock was free. It is released at
     * once so that later steps are not blocked.
     */
    private static void assertUnlocked() {
        assertNull(CalPersonHelper.tryLock(TASK, CalPersonLockEnum.ADD));
        CalPersonHelper.releaseLock(TASK, CalPersonLockEnum.ADD.getOperationKey());
    }

    @Test
    public void addCalPersonWhenCreateTaskAddsEveryQualifyingArchive() throws Exception {
        assertNull(service.addCalPersonWhenCreateTask(TASK));
        // The add runs in the background, so nothing can be checked before the pool is idle.
        ThreadPools.awaitIdle();

        // 1004 has a version valid in January; 1002 starts in March.
        assertEquals(2004L, personsByFile(TASK).get(1004L).getLong("salaryfilev"));
        CalPersonAddProgressInfo progress = addProgress();
        assertEquals(1, progress.getStatus());
        // The totals agree with the background add's arithmetic: total 2, success 1 and fail 1
        // give remain 0.
        assertEquals(2, progress.getTotal());
        assertEquals(1, progress.getSuccess());
        assertEquals(NO_VERSION, progress.getFailMap().get(1002L));
        assertEquals(0, progress.getRemain());
        // The count of 2 is the new person for 1004 plus the one person the task already holds.
        assertEquals(2L, row("hsas_calpayrolltask", TASK).getLong("calpersoncount"));
        assertUnlocked();
    }

    @Test
    public void addCalPersonAddsTheQualifyingArchivesOfTheList() throws Exception {
        assertNull(service.addCalPerson(TASK, list(1003L, 1004L), false));
        ThreadPools.awaitIdle();

        // A normal add stores isexc false on the new person. The archive 1003 from the other group
        // fails without a version.
        assertEquals(Boolean.FALSE, personsByFile(TASK).get(1004L).get("isexc"));
        assertEquals(NO_VERSION, addProgress().getFailMap().get(1003L));
        assertEquals(1, addProgress().getSuccess());
        assertEquals(1, new SWCDataServiceHelper("hsas_addcalpersonlog").count(new QFilter("caltask", "=", TASK).toArray()));

        // A special add finds the progress entry its caller made.
        SWCAppCache.get("hsas").put(CalPersonHelper.getAddPersonProgresKey(TASK), new CalPersonAddProgressInfo());
        // The earlier person for 1004 is removed first so that the second add does not stop on the
        // already-exists check.
        new SWCDataServiceHelper("hsas_calperson").deleteByFilter(new QFilter("salaryfile", "=", 1004L).toArray());
        assertNull(service.addCalPerson(TASK, list(1004L), true));
        ThreadPools.awaitIdle();
        assertEquals(Boolean.TRUE, personsByFile(TASK).get(1004L).get("isexc"));
        assertUnlocked();
    }

    @Test
    public void addHisCalPersonTakesTheVersionOfTheRange() throws Exception {
        // Removes the existing person, which takes the place of archive 1001, so that the
        // historical add can create a new one.
        new SWCDataServiceHelper("hsas_calperson").deleteByFilter(new QFilter("id", "=", 5001L).toArray());
        assertNull(service.addHisCalPerson(TASK, list(1001L), date("2023-01-01"), date("2023-12-31")));
        ThreadPools.awaitIdle();
        // The 2023 range picks version 2001 rather than the version the task's own period would
        // pick.
        assertEquals(2001L, personsByFile(TASK).get(1001L).getLong("salaryfilev"));

        assertNull(service.addHisCalPerson(TASK, list(1001L), date("2023-01-01"), date("2023-12-31")));
        ThreadPools.awaitIdle();
        // Adding the same archive again is refused with the already-exists message in the fail
        // map.
        assertEquals(EXISTS, addProgress().getFailMap().get(1001L));
        assertUnlocked();
    }

    @Test
    public void addCalPersonForApiReturnsExistingAndNewPersons() {
        // Moves the existing person to version 2001 so the test can check that an API add with
        // updateExistPerson false leaves the version alone.
        change("hsas_calperson", 5001L, "salaryfilev", 2001L);
        List<Long> personIds = service.addCalPersonForApi(TASK, list(1001L, 1004L), false, false);

        Map<Long, DynamicObject> persons = personsByFile(TASK);
        assertEquals(2, persons.size());
        // Compared as sets, because the order of ids from the parallel slices is not fixed.
        assertEquals(new HashSet<>(Arrays.asList(5001L, persons.get(1004L).getLong("id"))), new HashSet<>(personIds));
        assertEquals(2001L, persons.get(1001L).getLong("salaryfilev"));
        assertEquals(2L, row("hsas_calpayrolltask", TASK).getLong("calpersoncount"));
    }

    @Test
    public void addCalPersonForApiReplacesOnlyUncalculatedExistingPersons() {
        // A calculated person, with calstatus "2", is returned as it is whether or not a special
        // add is requested.
        change("hsas_calperson", 5001L, "calstatus", "2");
        assertEquals(Arrays.asList(5001L), service.addCalPersonForApi(TASK, list(1001L), true, false));
        assertEquals(Arrays.asList(5001L), service.addCalPersonForApi(TASK, list(1001L), true, true));

        change("hsas_calperson", 5001L, "calstatus", "0");
        // A mark row on the uncalculated person is expected to be deleted along with it when the
        // person is replaced.
        DynamicObject mark = new DynamicObject();
        mark.set("calperson", 5001L);
        new SWCDataServiceHelper("hsas_calpersonmark").saveOne(mark);
        List<Long> personIds = service.addCalPersonForApi(TASK, list(1001L), true, false);
        assertEquals(1, personIds.size());
        assertFalse(personIds.contains(5001L));
        // The returned id belongs to the new person that now holds archive 1001, not to 5001.
        assertEquals(personIds.get(0), (Long) personsByFile(TASK).get(1001L).getLong("id"));
        assertEquals(0, new SWCDataServiceHelper("hsas_calpersonmark").count(null));
    }

    @Test
    public void addPersonReturnsTheAddedPersons() {
        DynamicObject version = row("hsas_salaryfile", 2004L);
        // While the archive behind version 2004 has status "A", nothing is added. With status "C",
        // the person is added.
        version.getDynamicObject("salaryfile").set("status", "A");
        Store.save("hsas_salaryfile", version);
        assertTrue(service.addPerson(TASK, list(1004L)).isEmpty());
        version.getDynamicObject("salaryfile").set("status", "C");
        Store.save("hsas_salaryfile", version);
        List<Long> personIds = service.addPerson(TASK, list(1004L));

        assertEquals(Arrays.asList(personsByFile(TASK).get(1004L).getLong("id")), personIds);
        assertEquals(2L, row("hsas_calpayrolltask", TASK).getLong("calpersoncount"));
        // A repeated add of the same archive returns the existing person's id instead of an empty
        // list.
        assertEquals(personIds, service.addPerson(TASK, list(1004L)));
        assertUnlocked();
    }

    @Test
    public void addPersonLeavesOutArchivesOnHoldForASpecialTask() throws Exception {
        // With tasktype "0", an archive on hold from 31 January is left out. Once the hold starts
        // on 1 February, the archive is added as a special person.
        change("hsas_calpayrolltask", TASK, "tasktype", "0");
        DynamicObject hold = new DynamicObject();
        hold.set("salaryfile", 1004L);
        hold.set("status", "1");
        hold.set("startdate", date("2024-01-31"));
        hold.set("createtime", date("2024-01-01"));
        new SWCDataServiceHelper("hsas_onholdfile").saveOne(hold);
        assertTrue(service.addPerson(TASK, list(1004L)).isEmpty());

        hold.set("startdate", date("2024-02-01"));
        new SWCDataServiceHelper("hsas_onholdfile").saveOne(hold);
        assertEquals(1, service.addPerson(TASK, list(1004L)).size());
        assertEquals(Boolean.TRUE, personsByFile(TASK).get(1004L).get("isexc"));
        // Archive 1003, from the other group, is still not added.
        assertTrue(service.addPerson(TASK, list(1003L)).isEmpty());
        assertUnlocked();
    }

    @Test
    public void updateCalPersonAddsMovesAndDeletes() throws Exception {
        change("hsas_calperson", 5001L, "salaryfilev", 2001L);
        // The update lists are given in the order add, delete, update. The first call adds 1004
        // and moves 1001 from version 2001 to 2011.
        assertNull(service.updateCalPerson(TASK, list(1004L), list(), list(1001L)));
        ThreadPools.awaitIdle();
        assertEquals(2011L, personsByFile(TASK).get(1001L).getLong("salaryfilev"));
        assertEquals(2004L, personsByFile(TASK).get(1004L).getLong("salaryfilev"));

        assertNull(service.updateCalPerson(TASK, list(), list(1001L), list()));
        ThreadPools.awaitIdle();
        // The second call deletes 1001, which leaves only 1004 and a count of 1.
        assertEquals(Arrays.asList(1004L), new ArrayList<>(personsByFile(TASK).keySet()));
        assertEquals(1L, row("hsas_calpayrolltask", TASK).getLong("calpersoncount"));
        // The update lock must be free again after the background refresh.
        assertNull(CalPersonHelper.tryLock(TASK, CalPersonLockEnum.UPDATE));
        CalPersonHelper.releaseLock(TASK, CalPersonLockEnum.UPDATE.getOperationKey());
    }

    @Test
    public void getCalRefreshListStoresTheRefreshList() throws Exception {
        change("hsas_calperson", 5001L, "salaryfilev", 2001L);
        // With an empty selection and type "updateandadd", the refresh list names 5001 for update
        // and archives 1002 and 1004 for adding.
        assertNull(service.getCalRefreshList(TASK, list(), "updateandadd"));
        ThreadPools.awaitIdle();

        CalPersonRefreshProgressInfo progress = SWCAppCache.get("cachekey_hsas_calperson_refresh")
                .get(CalPersonHelper.getRefreshPersonProgresKey(TASK), CalPersonRefreshProgressInfo.class);
        assertEquals(100, progress.getProgress());
        assertEquals(1, progress.getStatus());
        assertEquals(Arrays.asList(5001L), progress.getUpdatePersonIds());
        assertEquals(Arrays.asList(1002L, 1004L), progress.getAddFileIds());
        // Building the refresh list does not change the person's version.
        assertEquals(2001L, row("hsas_calperson", 5001L).getLong("salaryfilev"));

        // An unknown task ends the refresh with status 2.
        assertNull(service.getCalRefreshList(9999L, list(), "update"));
        ThreadPools.awaitIdle();
        progress = SWCAppCache.get("cachekey_hsas_calperson_refresh")
                .get(CalPersonHelper.getRefreshPersonProgresKey(9999L), CalPersonRefreshProgressInfo.class);
        assertEquals(2, progress.getStatus());
    }

    @Test
    public void addAndDelPersonAddsVersionsAndDeletesArchives() {
        // Runs synchronously, with no wait: version 2004 is added and archive 1001 is deleted.
        service.addAndDelPerson(TASK, list(2004L), list(1001L));

        assertEquals(Arrays.asList(1004L), new ArrayList<>(personsByFile(TASK).keySet()));
        assertEquals(1L, row("hsas_calpayrolltask", TASK).getLong("calpersoncount"));
    }

    @Test
    public void compareCurrentPeriodDiffComparesWithThePreviousTask() throws Exception {
        // The returned value is the cache key under which the comparison with previous task 899 is
        // stored.
        String key = service.compareCurrentPeriodDiff(TASK, "add");
        ThreadPools.awaitIdle();

        Map<String, Object> diff = SWCAppCache.get("hsas").get(key, Map.class);
        assertEquals(899L, diff.get("preTaskId"));
        assertEquals(Arrays.asList(1004L), diff.get("onlyPreFileIds"));
        assertEquals(Arrays.asList(), diff.get("onlyCurrentFileIds"));
        assertEquals("add", diff.get("opType"));
    }

    @Test
    public void addCalPersonForPrePeriodCompareAddsArchivesWithAVersion() throws Exception {
        // Only archives with a version are added. Archive 1002 fails with the no-version message.
        assertNull(service.addCalPersonForPrePeriodCompare(TASK, list(1002L, 1004L)));
        ThreadPools.awaitIdle();

        assertEquals(2004L, personsByFile(TASK).get(1004L).getLong("salaryfilev"));
        assertEquals(NO_VERSION, addProgress().getFailMap().get(1002L));
        assertEquals(1, addProgress().getSuccess());
        assertUnlocked();
    }

    @Test
    public void aLockedTaskRefusesEveryAdd() {
        // Holding the add lock makes every add below refuse. The person count stays at the one
        // existing person.
        assertNull(CalPersonHelper.tryLock(TASK, CalPersonLockEnum.ADD));
        try {
            assertNotNull(service.addCalPersonWhenCreateTask(TASK));
            assertNotNull(service.addCalPerson(TASK, list(1004L), false));
            assertNotNull(service.updateCalPerson(TASK, list(1004L), list(), list()));
            assertTrue(service.addPerson(TASK, list(1004L)).isEmpty());
            assertEquals(1, personsByFile(TASK).size());
        } finally {
            // Released in finally, so a failed assertion does not leave the task locked.
            CalPersonHelper.releaseLock(TASK, CalPersonLockEnum.ADD.getOperationKey());
        }
    }

    /**
     * Dates are parsed in the JVM's default time zone at midnight.
     */
    private static Date date(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }
}
