package kd.swc.hscs.business.attintegrate;

public class AttIntegrateService {

    public AttIntegrateService(Long batchLogId, Long creatorId) {
    }

    public void integrate() {
        throw new UnsupportedOperationException("not written yet");
    }
}
