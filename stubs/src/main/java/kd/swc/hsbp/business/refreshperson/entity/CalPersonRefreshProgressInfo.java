// Stand-in for the payroll base library's refresh-person progress, kept in the app cache.
package kd.swc.hsbp.business.refreshperson.entity;

import java.util.List;

public class CalPersonRefreshProgressInfo {

    private int progress;

    private int status;

    /** 档案有更新版本的核算人员 */
    private List<Long> updatePersonIds;

    /** 可添加的档案 */
    private List<Long> addFileIds;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<Long> getUpdatePersonIds() {
        return updatePersonIds;
    }

    public void setUpdatePersonIds(List<Long> updatePersonIds) {
        this.updatePersonIds = updatePersonIds;
    }

    public List<Long> getAddFileIds() {
        return addFileIds;
    }

    public void setAddFileIds(List<Long> addFileIds) {
        this.addFileIds = addFileIds;
    }
}
