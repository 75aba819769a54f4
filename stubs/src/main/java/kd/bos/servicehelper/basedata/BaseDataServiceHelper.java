// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Base data is visible to an org when its create org is that org or one of its parents. */
public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityNum, Long orgId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org = Store.find("bos_org", orgId); org != null && !orgs.contains(org.getLong("id"));
            org = org.getDynamicObject("parent")) {
            orgs.add(org.getLong("id"));
        }
        return new QFilter("createorg", "in", orgs);
    }

    public static QFilter getBaseDataIdInFilter(String entityNum, Long orgId) {
        List<Object> ids = new ArrayList<>();
        Store.select(entityNum, getBaseDataFilter(entityNum, orgId).toArray(), null).forEach(row -> ids.add(row.getPkValue()));
        return new QFilter("id", "in", ids);
    }
}
