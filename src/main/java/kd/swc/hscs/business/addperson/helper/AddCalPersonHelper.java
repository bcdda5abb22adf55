package kd.swc.hscs.business.addperson.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddCalPersonHelper {

    public static void addAddPerosnLog(Long calTaskId, Boolean isExc) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Map<Long, Long> assembleExistFileIdList(Long calTaskId, List<Long> fileIdList) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<Long> getUncalPerson(Set<Long> calPersonIds) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void delCalPerson(List<Long> calPersonIds) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void delCalPersonAndDelCalPersonMark(Long calTaskId, List<Long> calPersonIds) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void deleteProration(List<Long> calPersonIds) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void cleanPersonCoverData(List<Long> calPersonIds) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void updatePersonCount(Long calTaskId) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void addAndDelPerson(Long calTaskId, List<Long> addFileVids, List<Long> delFileBoids) {
        throw new UnsupportedOperationException("not written yet");
    }
}
