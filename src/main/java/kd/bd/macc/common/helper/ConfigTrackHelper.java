/*
 * Returns the ids of bd_material rows whose masterid is in the given set, collected in a HashSet
 * so duplicates collapse; no match gives an empty set.
 */
package kd.bd.macc.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 配置跟踪工具
 */
public class ConfigTrackHelper {
    /**
     * 主档为这些masterid的物料，配置号按其物料过滤；没有时为空
     */
    public static Set<Long> getConfigCodeIds(Set<Long> masterIds) {
        Set<Long> ids = new HashSet<>();
        QueryServiceHelper.query("bd_material", "id", new QFilter[] {new QFilter("masterid", "in", masterIds)})
            .forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }
}
