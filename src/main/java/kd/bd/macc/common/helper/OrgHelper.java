package kd.bd.macc.common.helper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织工具
 */
public class OrgHelper {
    /**
     * 当前用户有权限的核算组织（职能类型 10）
     */
    public static List<Long> getCurrAccountOrg() {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
            AppMetadataCache.getAppInfo("cal").getId(), "cal_bd_costaccount", "47150e89000000ac");
        return perm.hasAllOrgPerm() ? OrgUnitServiceHelper.getAllOrg("10") : OrgUnitServiceHelper.filterOrgDuty(perm.getHasPermOrgs(), "10");
    }

    /**
     * 组织是否启用多工厂，取自该组织的系统参数 cad_sysparam
     */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        DynamicObject param = QueryServiceHelper.queryOne("cad_sysparam", "multifactory", new QFilter[] {new QFilter("org", "=", orgId)});
        return param != null && param.getBoolean("multifactory");
    }
}
