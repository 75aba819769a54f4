/*
 * Edits the current user's route sync rule. On new data it fills the fields and a material filter
 * grid from the user's saved cad_syncrulesave row with savetype B, or applies a fixed default
 * filter when there is no such row. On confirm it writes the field values and the serialized
 * filter back to that row, creating it if absent. It then returns the serialized filter to the
 * parent and closes. The user id comes from the custom param user; without it nothing is loaded or
 * saved, though confirm still returns and closes.
 */
package kd.bd.macc.formplugin.bom;

import java.util.EventObject;
import java.util.Map;

import kd.bd.macc.common.helper.FilterHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 制造工艺路线-同步规则
 */
public class CadRouterSyncRulePlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Key of the filter grid, which afterCreateNewData initialises against bd_material fields.
     */
    private static final String FILTERGRIDAP = "filtergridap";
    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button confirm = this.getView().getControl(BTNOK);
        // Only the confirm button is wired to this listener, and click acts only on BTNOK.
        confirm.addClickListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        // 初始化过滤控件
        FilterHelper.initFilterGrid(getView(), "bd_material", FILTERGRIDAP);
        FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
        Long user = getUser();
        // Without a user id, no saved values or default filter are applied.
        if (!CadEmptyUtils.isEmpty(user)) {
            // 判断是否已经保存过
            QFilter userFilter = new QFilter("user", "=", user);
            QFilter saveTypeFilter = new QFilter("savetype", "=", "B");
            DynamicObject syncRule = QueryServiceHelper.queryOne("cad_syncrulesave", "isincrementsync,islatestaudittime,ismainprocroute,processtype,matfilter_tag", new QFilter[]{userFilter, saveTypeFilter});
            if (syncRule != null) {
                // 加载默认值
                this.getModel().setValue("isincrementsync",syncRule.getBoolean("isincrementsync"));
                this.getModel().setValue("islatestaudittime",syncRule.getBoolean("islatestaudittime"));
                this.getModel().setValue("ismainprocroute",syncRule.getBoolean("ismainprocroute"));
                this.getModel().setValue("processtype",syncRule.get("processtype"));

                // 加载默认值 过滤条件
                String matfilter = syncRule.getString("matfilter_tag");
                FilterCondition loadFilter = FilterHelper.loadFilter(matfilter);
                // A saved filter that loads as null leaves the grid as initialised.
                if (loadFilter != null) {
                    filterGrid.SetValue(loadFilter);
                }
            } else {
                // 未保存过规则时设置默认的物料过滤条件
                FilterCondition filterCondition = SerializationUtils.fromJsonString("{\"filterRow\":[{\"id\":\"4DU/B05AM12C\",\"leftBracket\":\"\",\"compareType\":\"106\",\"fieldName\":\"configproperties\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"4DV1HCISQ11I\",\"value\":\"2\"}],\"baseDataIds\":[],\"lock\":false}],\"forList\":false}", FilterCondition.class);
                filterGrid.SetValue(filterCondition);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTNOK.equals(key)) {
            // 获取过滤条件
            FilterCondition filterCondition = FilterHelper.getFilterCondition(this.getView(),FILTERGRIDAP);
            // The serialized filter is both stored in matfilter_tag and returned to the parent.
            // afterCreateNewData later restores it with FilterHelper.loadFilter.
            String saveFilter = FilterHelper.saveFilter(filterCondition);
            // 判断是否有当前用户的储存条件，若有则覆盖
            Boolean isIncrementSync = (Boolean) this.getModel().getValue("isincrementsync");
            Boolean isLatestAuditTime = (Boolean) this.getModel().getValue("islatestaudittime");
            Boolean isMainProcRoute = (Boolean) this.getModel().getValue("ismainprocroute");
            String processType = (String) this.getModel().getValue("processtype");
            Long user = getUser();
            if (!CadEmptyUtils.isEmpty(user)) {
                QFilter userFilter = new QFilter("user", "=", user);
                QFilter saveTypeFilter = new QFilter("savetype", "=", "B");
                DynamicObjectCollection syncRuleIds = QueryServiceHelper.query("cad_syncrulesave", "id", new QFilter[]{userFilter, saveTypeFilter});
                DynamicObject syncRule = null;
                // No matching row creates a new one. With several matches, only the first returned
                // id is loaded and overwritten.
                if (CadEmptyUtils.isEmpty(syncRuleIds)) {
                    syncRule = BusinessDataServiceHelper.newDynamicObject("cad_syncrulesave");
                } else {
                    syncRule = BusinessDataServiceHelper.loadSingle(syncRuleIds.get(0).getLong("id"), EntityMetadataCache.getDataEntityType("cad_syncrulesave"));
                }
                syncRule.set("isincrementsync", isIncrementSync);
                syncRule.set("islatestaudittime", isLatestAuditTime);
                syncRule.set("ismainprocroute", isMainProcRoute);
                syncRule.set("processtype", processType);
                syncRule.set("matfilter_tag", saveFilter);
                // user and savetype are set on every save so a new row matches the user plus
                // savetype B query used here and in CadRouterListPlugin before syncing.
                syncRule.set("user", user);
                syncRule.set("savetype", "B");
                SaveServiceHelper.save(new DynamicObject[]{syncRule});
            }
            // Returned even when no user was found and nothing was saved. The parent's routefilter
            // callback shows success for any non-null value.
            this.getView().returnDataToParent(saveFilter);
            this.getView().close();
        }
    }


    /**
     * Reads the user custom param as a String. A value that CadEmptyUtils treats as empty gives
     * null; for example "123456" gives 123456L, and non-numeric text makes Long.valueOf throw
     * NumberFormatException.
     */
    private Long getUser() {
        FormShowParameter fsp = getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        String user = (String) customParams.get("user");

        return CadEmptyUtils.isEmpty(user) ? null : Long.valueOf(user);
    }
}
