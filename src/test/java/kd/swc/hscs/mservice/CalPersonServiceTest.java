package kd.swc.hscs.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.orm.Store;

public class CalPersonServiceTest {

    private final CalPersonService service = new CalPersonService();

    @Before
    public void loadSampleStore() throws Exception {
        Store.load(Paths.get("stubs/data/store.json"));
    }

    private static Map<String, Object> sceneParams(List<Long> fileIds, String calDate, Long groupId) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("fileIds", fileIds);
        params.put("calDate", calDate == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(calDate));
        params.put("payRollGroupId", groupId);
        return params;
    }

    @Test
    public void getFileScenesGivesTheScenesOfEachArchiveInTheGroup() throws Exception {
        Map<String, Object> result = service.getFileScenes(sceneParams(Arrays.asList(1001L, 1002L, 1003L), "2024-01-15", 100L));

        assertEquals(Boolean.TRUE, result.get("success"));
        Map<Object, Object> scenesByFile = new HashMap<>();
        for (Map<String, Object> file : (List<Map<String, Object>>) result.get("data")) {
            scenesByFile.put(file.get("fileId"), file.get("senceIds"));
        }
        // 1002 starts in March, so only the yearly scene's period meets it; 1003 is in another group.
        Map<Object, Object> expected = new HashMap<>();
        expected.put(1001L, Arrays.asList(300L, 301L));
        expected.put(1002L, Arrays.asList(301L));
        scenesByFile.values().forEach(ids -> ((List<Long>) ids).sort(null));
        assertEquals(expected, scenesByFile);
    }

    @Test
    public void getFileScenesRefusesBadRequestsAndGroups() throws Exception {
        List<Long> tooMany = new ArrayList<>();
        for (long id = 1; id <= 1001; id++) {
            tooMany.add(id);
        }
        assertFailure("字段“calDate”不能为空。", sceneParams(Arrays.asList(1001L), null, 100L));
        assertFailure("非法入参：档案数量应小于或等于1000个。", sceneParams(tooMany, "2024-01-15", 100L));
        assertFailure("薪资核算组已被禁用。", sceneParams(Arrays.asList(1003L), "2024-01-15", 200L));
        assertFailure("未找到薪酬核算组版本。", sceneParams(Arrays.asList(1001L), "2024-01-15", 999L));
    }

    private void assertFailure(String message, Map<String, Object> params) {
        Map<String, Object> result = service.getFileScenes(params);
        assertFalse((Boolean) result.get("success"));
        assertEquals(message, result.get("message"));
    }
}
