/*
 * Refreshes a task's accounting list in the background, in a fixed order: add persons for new
 * archives, update the listed persons, then delete the listed persons. The id lists come from the
 * parameter map in the shape that UpdateCalPersonHelper.getRefreshIdMap builds. The update lock is
 * released in finally, so a failing step does not leave the task locked.
 */
package kd.swc.hscs.business.schedule;

import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hscs.business.addperson.helper.AddCalPersonHelper;
import kd.swc.hscs.business.addperson.service.RefreshCalPersonService;

/**
 * 后台更新核算名单：添加、更新、删除名单，更新人数，最后释放更新锁
 */
public class RefreshCalPersonTask {

    public void execute(Map<String, Object> params) {
        Long calTaskId = (Long) params.get("calTaskId");
        try {
            RefreshCalPersonService refreshService = new RefreshCalPersonService();
            // If one step throws, the later steps do not run, but the lock is still released.
            refreshService.addCalPerson(calTaskId, (List<Long>) params.get("addFileIdList"));
            refreshService.updateCalPerson(calTaskId, (List<Long>) params.get("updatePersonIdList"));
            new AddCalPersonHelper().deleteCalPerson(calTaskId, (List<Long>) params.get("delPersonIdList"));
        } finally {
            // Releases the UPDATE lock, which the caller is expected to hold before this task
            // starts.
            CalPersonHelper.releaseLock(calTaskId, CalPersonLockEnum.UPDATE.getOperationKey());
        }
    }
}
