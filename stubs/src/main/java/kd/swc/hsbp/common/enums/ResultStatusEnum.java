// Stand-in for the payroll base library's enum: result statuses.
package kd.swc.hsbp.common.enums;

public enum ResultStatusEnum {
    INFO("info");

    private final String code;

    ResultStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
