// Stand-in for the payroll base library's enum: calculation person operations.
package kd.swc.hsbp.common.enums;

public enum CalPersonOperationEnum {
    OP_ADDCALPERSON("addcalperson");

    private final String operationKey;

    CalPersonOperationEnum(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
