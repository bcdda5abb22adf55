package kd.swc.hscs.business.addperson.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CalAddPersonService {

    public CalAddPersonService(DynamicObject task, List<Long> salaryFileVidList, Map<String, Object> extParam, boolean sync) {
    }

    public void setExc(Boolean isExc) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void batchAddCalPerson() {
        throw new UnsupportedOperationException("not written yet");
    }
}
