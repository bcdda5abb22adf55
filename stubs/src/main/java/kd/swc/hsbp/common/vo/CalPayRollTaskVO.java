// Stand-in for the payroll base library's calculation task value object: a task described without a
// stored row.
package kd.swc.hsbp.common.vo;

import java.util.Date;
import java.util.List;

public class CalPayRollTaskVO {

    private Date enddate;

    private Date startdate;

    private Long periodId;

    private Long payrollgroupId;

    private Long payrollsceneId;

    private Long payrollsceneVid;

    private Date exratedate;

    private Date paydate;

    private Long countryId;

    private Long trackerId;

    private Long ruleId;

    private Long periodTypeId;

    private List<SceneGroupVO> groups;

    private int payrollmonth;

    private int payrollyear;

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getPayrollgroupId() {
        return payrollgroupId;
    }

    public void setPayrollgroupId(Long payrollgroupId) {
        this.payrollgroupId = payrollgroupId;
    }

    public void setPayrollsceneId(Long payrollsceneId) {
        this.payrollsceneId = payrollsceneId;
    }

    public void setPayrollsceneVid(Long payrollsceneVid) {
        this.payrollsceneVid = payrollsceneVid;
    }

    public void setExratedate(Date exratedate) {
        this.exratedate = exratedate;
    }

    public void setPaydate(Date paydate) {
        this.paydate = paydate;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public void setTrackerId(Long trackerId) {
        this.trackerId = trackerId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public void setGroups(List<SceneGroupVO> groups) {
        this.groups = groups;
    }

    public void setPayrollmonth(int payrollmonth) {
        this.payrollmonth = payrollmonth;
    }

    public void setPayrollyear(int payrollyear) {
        this.payrollyear = payrollyear;
    }
}
