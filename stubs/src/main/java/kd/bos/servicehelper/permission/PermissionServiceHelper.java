// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

/** User permissions are rows of perm_userperm: user, entity, permission item, org (none: all orgs). */
public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        boolean all = false;
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject perm : permissions(userId, entityNum, permItemId)) {
            long orgId = perm.getLong("org.id");
            all |= orgId == 0L;
            if (orgId != 0L) {
                orgIds.add(orgId);
            }
        }
        return new HasPermOrgResult(all, orgIds);
    }

    public static boolean checkPermission(long userId, String entityNum, String permItemId) {
        return !permissions(userId, entityNum, permItemId).isEmpty();
    }

    private static List<DynamicObject> permissions(long userId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entityNum).and("permitem", "=", permItemId);
        return Store.select("perm_userperm", filter.toArray(), null);
    }
}
