/*
 * Reads boolean switches from the cad_sysparam row whose org is null, running one query per call.
 */
package kd.bd.macc.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本子要素参数，取自系统参数 cad_sysparam 中不分组织（org为空）的一行
 */
public class SubElementHelper {
    /** 同步存货余额表 */
    public static Boolean syncFlag() {
        return param("syncflag");
    }

    /** 按成本要素核算 */
    public static Boolean isCalByCostElement() {
        return param("calbycostelement");
    }

    private static Boolean param(String key) {
        DynamicObject row = QueryServiceHelper.queryOne("cad_sysparam", key, new QFilter[] {new QFilter("org", "is null", null)});
        // A missing row gives false, so these Boolean methods never return null.
        return row != null && row.getBoolean(key);
    }
}
