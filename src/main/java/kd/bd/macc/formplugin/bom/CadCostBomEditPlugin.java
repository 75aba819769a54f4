/*
 * Drives the cost BOM edit form by narrowing lookup lists, filling defaults, switching field
 * visibility and editability, and stamping calculation keys before a save. registerListener
 * attaches the lookup filters: the three material fields only offer the creating org's materials,
 * and the createorg and manuorg pickers filter each other through org duties and delegation
 * lookups. afterCreateNewData and afterBindData set the initial screen state. propertyChanged and
 * afterAddRow keep each component row's owner and configured-code fields editable only when that
 * row allows it. On save or submit, beforeDoOperation recomputes aux properties and keycol values
 * for the header, the co-product rows and the component rows.
 */
package kd.bd.macc.formplugin.bom;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.macc.common.helper.CalcDimenHelper;
import kd.bd.macc.common.helper.CalcKeyHelper;
import kd.bd.macc.common.helper.ConfigTrackHelper;
import kd.bd.macc.common.helper.OrgHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 成本BOM编辑界面
 */
public class CadCostBomEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Must run before any lookup opens, because every F7 filter on this form is attached here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All three material fields share this class's beforeF7Select, which tells them apart by
        // property name.
        BasedataEdit material = this.getControl("material");
        material.addBeforeF7SelectListener(this);
        BasedataEdit copentrymaterial = this.getControl("copentrymaterial");
        copentrymaterial.addBeforeF7SelectListener(this);
        BasedataEdit entrymaterial = this.getControl("entrymaterial");
        entrymaterial.addBeforeF7SelectListener(this);

        // 生产组织
        BasedataEdit manuorgControl = this.getControl("manuorg");
        // Restricts the manufacturing org list to organizations tied to the current creating org.
        manuorgControl.addBeforeF7SelectListener((BeforeF7SelectEvent evt) -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // Without a creating org there is nothing to filter by, so the lookup is cancelled
            // with a localized error.
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
            if (createorg != null) {
                List<Long> orgIdList = new ArrayList<>();
                // 创建组织本身具备生产职能时可选
                List<Long> useProOrg = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList((Long)createorg.getPkValue()), "04");
                if (!CollectionUtils.isEmpty(useProOrg)) {
                    orgIdList.addAll(useProOrg);
                }
                // 与创建组织存在委托关系的生产组织
                List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", (Long)createorg.getPkValue(), false);
                if (!CollectionUtils.isEmpty(productOrgs)) {
                    orgIdList.addAll(productOrgs);
                }
                // The allowed ids are the union of both lookups; if both come back empty, the
                // filter is built with an empty id list.
                qFilters.add(new QFilter("id", "in", orgIdList));
            } else {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("\u8bf7\u9009\u62e9\u521b\u5efa\u7ec4\u7ec7\u3002", "CadCostBomEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        });

        // 抬头的创建组织
        BasedataEdit createorgControl = this.getControl("createorg");
        // Mirror of the manuorg filter. When manuorg is empty, no filter is added and no error is
        // shown, so the full list opens.
        createorgControl.addBeforeF7SelectListener((BeforeF7SelectEvent evt) -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject manuorg = (DynamicObject) this.getModel().getValue("manuorg");
            if (manuorg != null) {
                List<Long> orgIdList = new ArrayList<>();
                // 生产组织本身具备对应职能时可选
                List<Long> useProOrg = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList((Long)manuorg.getPkValue()), "10");
                if (!CollectionUtils.isEmpty(useProOrg)) {
                    orgIdList.addAll(useProOrg);
                }
                // 与生产组织存在委托关系的组织
                List<Long> productOrgs = OrgUnitServiceHelper.getFromOrgs("04", (Long)manuorg.getPkValue(), "10");
                if (!CollectionUtils.isEmpty(productOrgs)) {
                    orgIdList.addAll(productOrgs);
                }
                qFilters.add(new QFilter("id", "in", orgIdList));
            }
        });

        BasedataEdit entryconfiguredcodeControl = this.getControl("entryconfiguredcode");
        // The configured-code lookup works per row: the row index from the event selects that
        // row's component material.
        entryconfiguredcodeControl.addBeforeF7SelectListener((BeforeF7SelectEvent evt) -> {
            int row = evt.getRow();
            DynamicObject entrymaterialDy = (DynamicObject) this.getModel().getValue("entrymaterial", row);
            if (entrymaterialDy == null) {
                return;
            }
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // Config codes are looked up by the material's masterid, not by its own id.
            Set<Long> configs = ConfigTrackHelper.getConfigCodeIds(Collections.singleton(entrymaterialDy.getLong("masterid")));
            // If no config codes are found, no filter is added and the lookup stays unrestricted.
            if (!CadEmptyUtils.isEmpty(configs)) {
                qFilters.add(new QFilter("material", "in", configs));
            }
        });
        BasedataEdit bomType = this.getControl("type");
        // The BOM type list always excludes purposes "B" and "C".
        bomType.addBeforeF7SelectListener((BeforeF7SelectEvent evt) -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            filterParameter.getQFilters().add(new QFilter("purpose", "not in", new String[] {"B", "C"}));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New bills start with a yield rate of 1.
        this.getModel().setValue("yieldrate", 1);
        // 设置分录新增、删除按钮可见
        this.getView().setVisible(Boolean.TRUE, new String[] {"acptbi_copentry_new", "acptbi_copentry_delete", "acptbi_entry_new", "acptbi_entry_delete"});
        // 从父页面缓存取生产组织的值
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView != null) {
            String manuorg = parentView.getPageCache().get("manuorg");
            if (!StringUtils.isEmpty(manuorg)) {
                this.getModel().setValue("manuorg", Long.valueOf(manuorg));
                this.getView().setEnable(false, new String[]{"manuorg"});
            }
        }


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Manuorg visibility depends on createorg, so it is refreshed each time data is bound.
        changeManuorgStatus();
        changeEntryStatus();
        // 组件行
        DynamicObject firstEntry = this.getModel().getEntryRowEntity("entry", 0);
        if (firstEntry == null) {
            return;
        }
        String ownertype = firstEntry.getString("ownertype");
        // 当归属类型是组织的时候，不能修改归属
        if ("bos_org".equals(ownertype)) {
            this.getView().setEnable(false, 0, new String[]{"owner"});
        }
        // The wbs field is hidden on every bind.
        this.getView().setVisible(false, new String[]{"wbs"});
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the save and submit operations recompute dimensions and keys; every other operation
        // passes through.
        String key = ((FormOperate)args.getSource()).getOperateKey();
        if ("save".equals(key) || "submit".equals(key)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 计算维度处理
            this.getModel().setValue("auxproperty", CalcDimenHelper.getAffectAuxpty(dataEntity.get("material"), dataEntity.get("auxproperty")));
            Map<String, Object> keycolMap = new HashMap(16);
            keycolMap.put("material", dataEntity.get("material.masterid"));
            keycolMap.put("auxproperty", dataEntity.get("auxproperty.id"));
            keycolMap.put("configuredcode", dataEntity.get("configuredcode.id"));
            // The key is made from material masterid, aux property id and configured code id, with
            // an empty extra list and the flag set to true.
            this.getModel().setValue("keycol", CalcKeyHelper.getCalcKey(keycolMap, new ArrayList(), true).getKeycol());
            DynamicObjectCollection copentrys = dataEntity.getDynamicObjectCollection("copentry");

            Map<String, Object> coEntryKeycolMap;
            DynamicObject copentry;
            for(int i = 0; i < copentrys.size(); ++i) {
                copentry = copentrys.get(i);
                this.getModel().setValue("copentryauxproperty", CalcDimenHelper.getAffectAuxpty(copentry.get("copentrymaterial"), copentry.get("copentryauxproperty")), i);
                coEntryKeycolMap = new HashMap(16);
                coEntryKeycolMap.put("material", copentry.get("copentrymaterial.masterid"));
                coEntryKeycolMap.put("auxproperty", copentry.get("copentryauxproperty.id"));
                // Co-product rows take the header's configured code, because they have no
                // configured-code field of their own.
                coEntryKeycolMap.put("configuredcode", dataEntity.get("configuredcode.id"));
                this.getModel().setValue("copentrykeycol", CalcKeyHelper.getCalcKey(coEntryKeycolMap, new ArrayList(), true).getKeycol(), i);
            }

            Map<String, Object> entryKeycolMap;
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entry");
            for(int i = 0; i < entrys.size(); ++i) {
                DynamicObject entry = entrys.get(i);
                this.getModel().setValue("entryauxproperty", CalcDimenHelper.getAffectAuxpty(entry.get("entrymaterial"), entry.get("entryauxproperty")), i);
                entryKeycolMap = new HashMap(16);
                entryKeycolMap.put("material", entry.get("entrymaterial.masterid"));
                entryKeycolMap.put("auxproperty", entry.get("entryauxproperty.id"));
                // Component rows use their own entryconfiguredcode, unlike co-product rows.
                entryKeycolMap.put("configuredcode", entry.get("entryconfiguredcode.id"));
                this.getModel().setValue("entrykeycol", CalcKeyHelper.getCalcKey(entryKeycolMap, new ArrayList(), true).getKeycol(), i);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the change set is read, for both the new value and the row
        // index.
        String name = e.getProperty().getName();
        Object newValueObj = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String newValue;
        switch (name) {
            case "ownertype":
                newValue = (String)newValueObj;
                // 当归属类型不是组织时，可以修改归属
                if (!"bos_org".equals(newValue)) {
                    this.getView().setEnable(true, rowIndex, new String[]{"owner"});
                } else {
                    this.getView().setEnable(false, rowIndex, new String[]{"owner"});
                }
                break;
            case "entrymaterial":
                // Clearing the material, or picking one whose configproperties is not "2", clears
                // the row's configured code. Editability is then refreshed for all rows.
                if (newValueObj == null) {
                    this.getModel().setValue("entryconfiguredcode", null, rowIndex);
                } else {
                    String configproperties = ((DynamicObject)newValueObj).getString("configproperties");
                    if (!"2".equals(configproperties)) {
                        this.getModel().setValue("entryconfiguredcode", null, rowIndex);
                    }
                }
                changeEntryStatus();
                break;
            default:
                break;
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        // Only component rows ("entry") need the owner lock and the configured-code refresh; rows
        // added to other entries are ignored.
        if (!"entry".equals(entryProp._collectionItemPropertyType.getName())) {
            return;
        }
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Only the first added row is checked for the owner lock, while changeEntryStatus below
        // covers every row.
        RowDataEntity rowDataEntity = rowDataEntities[0];
        String ownertype = rowDataEntity.getDataEntity().getString("ownertype");
        if ("bos_org".equals(ownertype)) {
            this.getView().setEnable(false, rowDataEntity.getRowIndex(), new String[]{"owner"});
        }
        changeEntryStatus();
    }

    /**
     * Handles the three material lookups registered above and leaves every other property
     * untouched.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        String propertyName = property.getName();
        List<String> props = Lists.newArrayList(new String[] { "material", "copentrymaterial", "entrymaterial" });
        // 产品/半成品 组件
        if (props.contains(propertyName)) {
            DynamicObject createorg = this.getModel().getDataEntity().getDynamicObject("createorg");
            if (createorg == null) {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("\u8bf7\u9009\u62e9\u521b\u5efa\u7ec4\u7ec7\u3002", "CadCostBomEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            ListShowParameter param = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // This custom parameter lets the list show all records that are not tied to an org.
            param.setCustomParam("isShowAllNoOrg", "true");
            // The base material filter is scoped to createorg's id, and materials whose
            // configproperties is "2" are excluded.
            QFilter materialFilter = BaseDataServiceHelper
                    .getBaseDataFilter("bd_material", createorg.getLong("id"));
            materialFilter.and(new QFilter("configproperties", "!=", "2"));
            QFilter enableproduct = new QFilter("enableproduct", "=", '1');
            // The enableproduct = '1' condition is added for material and copentrymaterial but not
            // for entrymaterial, so component rows can use materials without that flag.
            if (!"entrymaterial".equals(propertyName)) {
                materialFilter.and(enableproduct);
            }

            qFilters.add(materialFilter);
        }

    }

    /**
     * Manuorg is shown only when a creating org is set and OrgHelper reports it has multi-factory
     * enabled; otherwise it is hidden.
     */
    private void changeManuorgStatus() {
        DynamicObject accountorg = (DynamicObject)this.getModel().getValue("createorg");
        if (accountorg == null || !OrgHelper.isOrgEnableMultiFactory((Long)accountorg.getPkValue())) {
            this.getView().setVisible(false, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(true, new String[]{"manuorg"});
        }
    }

    /**
     * Example: with row 0 holding a material whose configproperties is "2" and row 1 empty, row
     * 0's configured code is enabled and row 1's is disabled.
     */
    private void changeEntryStatus() {

        // 处理组件行配置号是否可编辑
        int rowCount = this.getModel().getEntryRowCount("entry");
        if (rowCount >= 0) {
            for(int i=0; i < rowCount; ++i){
                DynamicObject matObj = (DynamicObject) this.getModel().getValue("entrymaterial", i);
                Boolean fieldEnable = false;
                if (matObj != null) {
                    fieldEnable = (matObj != null) && "2".equals(matObj.getString("configproperties"));
                }
                this.getView().setEnable(fieldEnable, i, new String[]{"entryconfiguredcode"});
            }
        }
    }
}
