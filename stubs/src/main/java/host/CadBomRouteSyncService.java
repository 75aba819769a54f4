// Replacement of the sync service CadBomRouteSyncService, for running the plug-ins here.
package host;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.macc.common.helper.AutoUpdateDataService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Copies the audited manufacturing BOMs (pdm_mftbom) or routes (mpdm_processroute) of the
 * production orgs into the accounting org's cost BOMs (cad_costbom) or cost routes (cad_router),
 * matched by number, honouring the user's saved sync rule, with the key columns that saving them gives;
 * each run writes a sync log row.
 */
public class CadBomRouteSyncService {
    public Map<String, String> doSyncBom(Long org, List<Long> manuOrgIds, String progressId) {
        QFilter filter = new QFilter("createorg", "in", manuOrgIds).and("status", "=", "C");
        DynamicObject rule = rule("A", "bomtype");
        if (rule != null && rule.getLong("bomtype") != 0L) {
            filter.and("type", "=", rule.getLong("bomtype"));
        }
        return sync("pdm_mftbom", "cad_costbom", "cad_syncbom_log", org, filter, "制造BOM");
    }

    public Map<String, String> doSyncRoute(Long org, List<Long> manuOrgIds, String progressId) {
        QFilter filter = new QFilter("createorg", "in", manuOrgIds).and("status", "=", "C");
        DynamicObject rule = rule("B", "ismainprocroute,processtype");
        if (rule != null && rule.getBoolean("ismainprocroute")) {
            filter.and("ismainprocess", "=", true);
        }
        if (rule != null && rule.getString("processtype") != null && !rule.getString("processtype").isEmpty()) {
            filter.and("processtype", "=", rule.getString("processtype"));
        }
        return sync("mpdm_processroute", "cad_router", "cad_syncrouter_log", org, filter, "制造工艺路线");
    }

    private static DynamicObject rule(String saveType, String fields) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("savetype", "=", saveType);
        return QueryServiceHelper.queryOne("cad_syncrulesave", fields, filter.toArray());
    }

    private static Map<String, String> sync(String source, String target, String log, Long org, QFilter filter, String what) {
        DynamicObject[] sources = BusinessDataServiceHelper.load(source, "id", filter.toArray());
        List<DynamicObject> saved = new ArrayList<>();
        Date now = new Date();
        for (DynamicObject from : sources) {
            QFilter same = new QFilter("number", "=", from.getString("number")).and("org", "=", org);
            DynamicObject to = BusinessDataServiceHelper.loadSingle(target, "id", same.toArray());
            if (to == null) {
                to = BusinessDataServiceHelper.newDynamicObject(target);
                to.set("createtime", now);
            }
            copy(from, to);
            to.set("org", org);
            to.set("createorg", org);
            to.set("manuorg", from.get("createorg"));
            to.set("synctime", now);
            AutoUpdateDataService.fillKeys(to, "cad_costbom".equals(target), true);
            saved.add(to);
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        Map<String, String> result = new HashMap<>();
        if (saved.isEmpty()) {
            result.put("status", "fail");
            result.put("tip", String.format("没有符合同步规则的%s。", what));
        } else {
            result.put("qty", String.valueOf(saved.size()));
            result.put("tip", String.format("同步%s成功，共%d条。", what, saved.size()));
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(log);
        row.set("org", org);
        row.set("user", RequestContext.get().getCurrUserId());
        row.set("synctime", now);
        row.set("qty", saved.size());
        row.set("tip", result.get("tip"));
        SaveServiceHelper.save(new DynamicObject[] {row});
        return result;
    }

    /** Copies the fields both types have; entries are rebuilt row by row. */
    private static void copy(DynamicObject from, DynamicObject to) {
        for (FieldProp prop : from.getDataEntityType().getProperties().values()) {
            String name = prop.getName();
            if ("id".equals(name) || to.getDataEntityType().getProperty(name) == null) {
                continue;
            }
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject fromRow : from.getDynamicObjectCollection(name)) {
                    DynamicObject toRow = rows.addNew();
                    copy(fromRow, toRow);
                }
            } else {
                to.set(name, from.getRaw(name));
            }
        }
    }
}
