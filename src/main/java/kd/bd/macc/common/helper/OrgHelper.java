/*
 * Resolves the current user's accounting orgs through the list plugin, using cal_bd_costaccount as
 * the entity, and reads an org's multifactory switch from cad_sysparam.
 */
package kd.bd.macc.common.helper;

import java.util.List;

import kd.bd.macc.formplugin.bom.BaseManuorgListPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织工具
 */
public class OrgHelper {
    /**
     * 当前用户有权限（成本账簿）的核算组织
     */
    public static List<Long> getCurrAccountOrg() {
        return BaseManuorgListPlugin.getCurrAccountOrg("cal_bd_costaccount");
    }

    /**
     * 组织是否启用多工厂，取自该组织的系统参数 cad_sysparam
     */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        DynamicObject param = QueryServiceHelper.queryOne("cad_sysparam", "multifactory", new QFilter[] {new QFilter("org", "=", orgId)});
        // An org with no parameter row counts as not multi-factory.
        return param != null && param.getBoolean("multifactory");
    }
}
