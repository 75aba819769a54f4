// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Organisations (host entity bos_org, duties such as "10" accounting and "04" production, comma
 * separated) and their business relations (bos_org_biz_relation: from org and duty to org and duty).
 */
public class OrgUnitServiceHelper {
    public static List<Long> getAllOrg(String duty) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : Store.select("bos_org", null, "number")) {
            if (hasDuty(org, duty)) {
                ids.add(org.getLong("id"));
            }
        }
        return ids;
    }

    public static List<Long> filterOrgDuty(List<Long> orgIds, String duty) {
        List<Long> ids = new ArrayList<>();
        for (Long orgId : orgIds) {
            DynamicObject org = Store.find("bos_org", orgId);
            if (org != null && hasDuty(org, duty)) {
                ids.add(orgId);
            }
        }
        return ids;
    }

    /** The orgs of toDuty that the org, acting in fromDuty, is related to. */
    public static List<Long> getAllToOrg(String fromDuty, String toDuty, Long orgId, boolean includeSelf) {
        List<Long> ids = related("fromorg", orgId, fromDuty, toDuty, "toorg");
        if (includeSelf && !filterOrgDuty(Arrays.asList(orgId), toDuty).isEmpty()) {
            ids.add(orgId);
        }
        return ids;
    }

    /** The orgs of fromDuty that are related to the org acting in toDuty. */
    public static List<Long> getFromOrgs(String toDuty, Long orgId, String fromDuty) {
        return related("toorg", orgId, fromDuty, toDuty, "fromorg");
    }

    private static List<Long> related(String side, Long orgId, String fromDuty, String toDuty, String other) {
        List<Long> ids = new ArrayList<>();
        QFilter filter = new QFilter(side, "=", orgId).and("fromduty", "=", fromDuty).and("toduty", "=", toDuty);
        for (DynamicObject relation : Store.select("bos_org_biz_relation", filter.toArray(), null)) {
            ids.add(relation.getLong(other + ".id"));
        }
        return ids;
    }

    private static boolean hasDuty(DynamicObject org, String duty) {
        String duties = org.getString("duties");
        return duties != null && Arrays.asList(duties.split("\\s*,\\s*")).contains(duty);
    }
}
