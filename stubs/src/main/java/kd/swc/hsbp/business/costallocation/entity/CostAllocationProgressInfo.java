// Stand-in for the payroll base library's cost allocation progress, kept in the app cache.
package kd.swc.hsbp.business.costallocation.entity;

import java.util.Date;

public class CostAllocationProgressInfo {

    private int total;

    private Date startDate;

    private int status;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
