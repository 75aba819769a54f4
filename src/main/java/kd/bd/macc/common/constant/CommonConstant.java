package kd.bd.macc.common.constant;

/**
 * 成本核算公共常量
 */
public class CommonConstant {
    /** 实际成本（aca）预置成本类型的id */
    public static final Long ACA_COST_TYPE_ID = 1L;
}
