/*
 * Groups small helpers: finding cost accounts enabled for an app, binding a filter grid to an
 * entity, converting a FilterCondition to and from JSON for storage, and reading the condition
 * currently set in a grid.
 */
package kd.bd.macc.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 过滤工具
 */
public class FilterHelper {
    /**
     * 在该应用启用的可用成本账簿
     */
    public static Set<Long> getEnabledCostAccount(String appNumber) {
        Set<Long> ids = new HashSet<>();
        // An account qualifies if any of its appentry rows names the app and the account itself is
        // enabled.
        QFilter filter = new QFilter("appentry.app", "=", appNumber).and("enable", "=", "1");
        QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter[] {filter}).forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /**
     * 过滤控件按业务对象的字段设置条件
     */
    public static void initFilterGrid(IFormView view, String entityNumber, String gridKey) {
        FilterGrid grid = view.getControl(gridKey);
        grid.setEntityNumber(entityNumber);
    }

    /**
     * 保存的过滤条件，为空时返回null
     */
    public static FilterCondition loadFilter(String json) {
        // null and "" both give null, so the "" that saveFilter writes for a null condition reads
        // back as null.
        return CadEmptyUtils.isEmpty(json) ? null : SerializationUtils.fromJsonString(json, FilterCondition.class);
    }

    public static String saveFilter(FilterCondition condition) {
        return condition == null ? "" : SerializationUtils.toJsonString(condition);
    }

    public static FilterCondition getFilterCondition(IFormView view, String gridKey) {
        FilterGrid grid = view.getControl(gridKey);
        return grid.getFilterGridState().getFilterCondition();
    }
}
