/*
 * Holds the values shared by every cost setup batch. GenerateCostSetUpHelper.getSetUpCommonInfo
 * fills it once, and BatchCostSetUpConsumer reads it and copies the values onto each
 * pcs_costsetuprst row. It is a plain mutable holder with no checks, so a field left unset reaches
 * the rows as null.
 */
package kd.swc.hscs.business.cost.vo;

import java.util.Date;

/**
 * 分摊结构生成的公共信息：各批次消息共用
 */
public class SetUpCommonInfo {

    /**
     * The pcs_costallocation row that the consumer marks done.
     */
    private Long costAllocationId;

    /**
     * The consumer counts setup rows carrying this record id to decide whether the run is
     * complete.
     */
    private Long recordId;

    private Long costAdapterId;

    private Long calTaskId;

    private String strategy;

    /** 归属期间：核算任务的薪资所属日期 */
    private Date belongPeriod;

    /**
     * Resolved from the task's payroll group version.
     */
    private Long hrOrgId;

    public Long getCostAllocationId() {
        return costAllocationId;
    }

    public void setCostAllocationId(Long costAllocationId) {
        this.costAllocationId = costAllocationId;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public Long getCostAdapterId() {
        return costAdapterId;
    }

    public void setCostAdapterId(Long costAdapterId) {
        this.costAdapterId = costAdapterId;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public Date getBelongPeriod() {
        return belongPeriod;
    }

    public void setBelongPeriod(Date belongPeriod) {
        this.belongPeriod = belongPeriod;
    }

    public Long getHrOrgId() {
        return hrOrgId;
    }

    public void setHrOrgId(Long hrOrgId) {
        this.hrOrgId = hrOrgId;
    }
}
