// Stand-in for the payroll base library's enum: ways of creating pay details.
package kd.swc.hsbp.common.enums;

public enum CreatePayDetailType {
    NORMAL("0"), RESEND("1");

    private final String code;

    CreatePayDetailType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
