package kd.swc.hscs.business.cost.vo;

public class SetUpCommonInfo {
}
