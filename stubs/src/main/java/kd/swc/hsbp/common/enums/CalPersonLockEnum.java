// Stand-in for the payroll base library's enum: calculation person locks, by the operation they guard.
package kd.swc.hsbp.common.enums;

public enum CalPersonLockEnum {
    ADD("addcalperson"), UPDATE("updatecalperson");

    private final String operationKey;

    CalPersonLockEnum(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
