/*
 * Backs a dialog in which a user edits a material filter and BOM sync options, and saves them as
 * that user's sync rule. When the form is created, the filter grid is set up over bd_material
 * fields. The cad_syncrulesave record for the "user" custom parameter with savetype A is then
 * loaded into the grid and option fields; if there is no such record, a built-in default condition
 * is used instead. Clicking OK serializes the grid's condition and inserts or updates that same
 * record. It then returns the serialized string to the parent form and closes the dialog.
 */
package kd.bd.macc.formplugin.bom;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.macc.common.helper.FilterHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 物料过滤
 */
public class SyncBomSettingFilterPlugin extends AbstractFormPlugin{
    private static final String FORMID_MFTBOM = "pdm_mftbom";
    private static final String KEY_BOMFILTERGRID = "filtergridap";
    private static final String KEY_BUTTON_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin as the OK button's click listener is what routes the button to
        // click() below.
        Button ok = this.getView().getControl(KEY_BUTTON_OK);
        ok.addClickListener(this);

        BasedataEdit bomType = this.getControl("bomtype");
        // 选单据弹出前，设置过滤条件选中单据
        bomType.addBeforeF7SelectListener(evt->{
            // The cast assumes the bomtype lookup opens as a list; the QFilter is added to the
            // lookup's own filter list, so types whose purpose is B or C cannot be picked.
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter =  param.getListFilterParameter();
            List<QFilter> filters = filterParameter.getQFilters();
            filters.add(new QFilter("purpose",QCP.not_in,new String[]{"B","C"}));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        // The grid is initialised against bd_material before any condition is set on it, so
        // restored conditions are built on that entity's fields.
        FilterHelper.initFilterGrid(this.getView(),"bd_material",KEY_BOMFILTERGRID);
        FilterGrid filterGrid = getView().getControl(KEY_BOMFILTERGRID);
        Long user = getUser();
        // Without a "user" custom parameter nothing is loaded and the grid keeps its initial empty
        // condition.
        if (!CadEmptyUtils.isEmpty(user)){
            QFilter userQf = new QFilter("user","=",user);
            QFilter typeQf = new QFilter("savetype","=","A");
            // The rule record is keyed by user plus savetype A, which is the same key click() uses
            // when saving, so a saved rule is read back here the next time the dialog opens.
            DynamicObject syncRule =  QueryServiceHelper.queryOne("cad_syncrulesave","matfilter_tag,isincrementsync,islatestaudittime,bomtype,isreplace,isjumplevel", new QFilter[]{userQf, typeQf});
            if (syncRule != null){
                // If the stored string yields no condition, the option fields are still restored
                // but the grid stays unchanged (see the null check below).
                FilterCondition loadFilter  = FilterHelper.loadFilter(syncRule.getString("matfilter_tag"));
                getModel().setValue("isincrementsync", syncRule.getBoolean("isincrementsync"));
                getModel().setValue("islatestaudittime", syncRule.getBoolean("islatestaudittime"));
                // bomtype is stored as a bare id; click() writes 0 when no type was chosen.
                getModel().setValue("bomtype", syncRule.getLong("bomtype"));
                getModel().setValue("isreplace", syncRule.get("isreplace"));
                getModel().setValue("isjumplevel", syncRule.get("isjumplevel"));
                if (loadFilter != null){
                    filterGrid.SetValue(loadFilter);
                }
            }else {
                // A user with no saved rule starts from this fixed serialized condition on the
                // configproperties field rather than an empty grid.
                FilterCondition filterCondition = SerializationUtils.fromJsonString("{\"filterRow\":[{\"id\":\"4DU/B05AM12C\",\"leftBracket\":\"\",\"compareType\":\"106\",\"fieldName\":\"configproperties\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"4DV1HCISQ11I\",\"value\":\"2\"}],\"baseDataIds\":[],\"lock\":false}],\"forList\":false}", FilterCondition.class);
                filterGrid.SetValue(filterCondition);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), KEY_BUTTON_OK)) {
            // The condition comes from the grid's current client state, so rows the user edited
            // but never saved are included.
            FilterCondition fc = getFilter();
            String saveFilter = FilterHelper.saveFilter(fc);
            Boolean isincrementsync  = (Boolean) getModel().getValue("isincrementsync");
            Boolean islatestaudittime  = (Boolean) getModel().getValue("islatestaudittime");
            Boolean isreplace  = (Boolean) getModel().getValue("isreplace");
            Boolean isjumplevel  = (Boolean) getModel().getValue("isjumplevel");
            DynamicObject bomtype = (DynamicObject)getModel().getValue("bomtype");
            Long user = getUser();
            if (!CadEmptyUtils.isEmpty(user)){
                QFilter userQf = new QFilter("user","=",user);
                QFilter typeQf = new QFilter("savetype","=","A");
                // Only ids are queried; if several records match, the first is loaded and updated
                // and the others are left as they are.
                DynamicObjectCollection syncRuleIds =  QueryServiceHelper.query("cad_syncrulesave","id", new QFilter[]{userQf, typeQf});
                DynamicObject syncRule = null;
                if(CadEmptyUtils.isEmpty(syncRuleIds)){
                    syncRule = BusinessDataServiceHelper.newDynamicObject("cad_syncrulesave");
                }else {
                    syncRule = BusinessDataServiceHelper.loadSingle(syncRuleIds.get(0).getLong("id"),EntityMetadataCache.getDataEntityType("cad_syncrulesave"));
                }
                syncRule.set("user",user);
                syncRule.set("matfilter_tag",saveFilter);
                syncRule.set("isincrementsync",isincrementsync);
                syncRule.set("islatestaudittime",islatestaudittime);
                syncRule.set("isreplace",isreplace);
                syncRule.set("isjumplevel",isjumplevel);
                // An empty bomtype is saved as 0 so the long field always has a value.
                syncRule.set("bomtype",bomtype == null ? 0:bomtype.getLong("id"));
                syncRule.set("savetype","A");
                SaveServiceHelper.save(new DynamicObject[]{syncRule});
            }

            // The serialized filter goes back to the parent even when no user was given and
            // nothing was saved.
            getView().returnDataToParent(saveFilter);
            getView().close();
        }
    }

    private FilterCondition getFilter() {
        FilterGrid filterGrid = getView().getControl(KEY_BOMFILTERGRID);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        return filterGridState.getFilterCondition();
    }

    /**
     * The user id arrives as a string custom parameter; an empty value gives null, while a
     * non-numeric value makes Long.valueOf throw NumberFormatException.
     */
    private Long getUser(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        String para = (String) paramMap.get("user");
        return CadEmptyUtils.isEmpty(para)?null:Long.valueOf(para);
    }
}
