/*
 * One slice of an API add of accounting persons, run as a Callable so that several slices can run
 * in parallel. It copies the caller's request context onto the running thread, adds the slice's
 * archive versions to the task, recalculates the task's person count and returns the new person
 * ids.
 */
package kd.swc.hscs.business.schedule;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;

/**
 * API添加核算名单的一个分片：添加分片内的档案版本，重算任务人数，返回新增的核算人员id
 */
public class AddCalPersonForApiTask implements Callable<List<Long>> {

    /**
     * Shared with the other slices, so the caller can wait until every slice has finished.
     */
    private final CountDownLatch countDownLatch;

    private final Long calTaskId;

    private final List<Long> salaryFileVidList;

    private final RequestContext requestContext;

    public AddCalPersonForApiTask(CountDownLatch countDownLatch, Long calTaskId, List<Long> salaryFileVidList, RequestContext requestContext) {
        this.countDownLatch = countDownLatch;
        this.calTaskId = calTaskId;
        this.salaryFileVidList = salaryFileVidList;
        this.requestContext = requestContext;
    }

    @Override
    public List<Long> call() {
        try {
            // Set first, so the query and the add below run under the caller's context and not the
            // pool thread's context.
            RequestContext.copyAndSet(requestContext);
            DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
            // The add gets an empty parameter map and true as its last argument, unlike the
            // background add in AddCalPersonAsyncTask, which passes false.
            List<Long> calPersonIds = new CalAddPersonService(task, salaryFileVidList, new HashMap<>(0), true).batchAddCalPerson();
            PayrollTaskHelper.updateCalpayrollTaskPersonCount(calTaskId);
            return calPersonIds;
        } finally {
            // Counted down in finally, so a failing slice still releases the waiting caller, and
            // its exception reaches the caller through the Callable.
            countDownLatch.countDown();
        }
    }
}
