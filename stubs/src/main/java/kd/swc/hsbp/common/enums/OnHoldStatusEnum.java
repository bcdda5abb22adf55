// Stand-in for the payroll base library's enum: archive on-hold statuses.
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {
    STATUS_ONHOLD("1"), STATUS_RELEASE("2"), STATUS_STOPPAY("3"), STATUS_TOPAY("4");

    private final String code;

    OnHoldStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
