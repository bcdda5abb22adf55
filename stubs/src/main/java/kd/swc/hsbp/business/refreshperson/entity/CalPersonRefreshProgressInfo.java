// Stand-in for the payroll base library's refresh-person progress, kept in the app cache.
package kd.swc.hsbp.business.refreshperson.entity;

public class CalPersonRefreshProgressInfo {

    private int progress;

    private int status;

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
}
