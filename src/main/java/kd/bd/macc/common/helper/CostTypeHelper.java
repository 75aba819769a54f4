/*
 * Looks up cad_costtype rows for pickers and filters. The list methods combine usable(), which
 * requires status C and enable 1, with query(), which returns id, number, name and type ordered by
 * number. getCostTypesBy narrows this to the ids visible to the current user's accounting orgs,
 * and optionally to one type. getCostTypeByOrgsRanges only delegates to it.
 */
package kd.bd.macc.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bd.macc.common.constant.CommonConstant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 成本类型工具：可用的成本类型为已审核且可用的成本类型，按编码排序
 */
public class CostTypeHelper {
    private static final String COSTTYPE = "cad_costtype";

    /**
     * 全部可用的成本类型
     */
    public static DynamicObject[] getCostTypes() {
        return query(usable());
    }

    /**
     * 当前用户的核算组织可使用的成本类型，type为空时不限成本属性
     */
    public static DynamicObject[] getCostTypesBy(String type) {
        Set<Object> ids = new HashSet<>();
        // Runs one visibility query per org and unions the ids, so a cost type visible to any of
        // the orgs qualifies.
        for (Long orgId : OrgHelper.getCurrAccountOrg()) {
            QFilter visible = BaseDataServiceHelper.getBaseDataFilter(COSTTYPE, orgId);
            QueryServiceHelper.query(COSTTYPE, "id", new QFilter[] {visible}).forEach(row -> ids.add(row.get("id")));
        }
        QFilter filter = usable().and("id", "in", ids);
        // Only null skips the type condition; an empty string is still compared.
        if (type != null) {
            filter.and("type", "=", type);
        }
        return query(filter);
    }

    /**
     * 当前用户的核算组织可使用的该成本属性的成本类型
     */
    public static DynamicObject[] getCostTypeByOrgsRanges(String type) {
        return getCostTypesBy(type);
    }

    public static DynamicObject getCostTypesById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, COSTTYPE);
    }

    /**
     * 应用的成本类型过滤：aca 只有实际成本的成本类型，其他应用不限
     */
    public static QFilter getCostTypeByAppNum(IFormView view) {
        if ("aca".equals(view.getFormShowParameter().getAppId())) {
            return new QFilter("id", "=", CommonConstant.ACA_COST_TYPE_ID);
        }
        // Outside aca this matches any row with a nonzero id, so it adds no real restriction.
        return new QFilter("id", "!=", 0L);
    }

    private static QFilter usable() {
        return new QFilter("status", "=", "C").and("enable", "=", "1");
    }

    private static DynamicObject[] query(QFilter filter) {
        return QueryServiceHelper.query(COSTTYPE, "id,number,name,type", new QFilter[] {filter}, "number").toArray(new DynamicObject[0]);
    }
}
