/*
 * Form plugin for editing a process route that adds organisation and material rules on top of the
 * inherited route editor. Three pickers restrict each other. The material list depends on the
 * creating organisation, and the production and creating organisation lists depend on each other.
 * New records take the production organisation from the parent page's cache and lock it, and that
 * field is shown only when the creating organisation enables multiple factories. Save and submit
 * first stamp a key column built from material and auxiliary property, and successful save, submit
 * or audit refreshes the view. Row events keep the first-level entry in step with the second-level
 * entry, and the page-cache flag "isbatchAdd" can switch part of that off.
 */
package kd.bd.macc.formplugin.bom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.macc.common.helper.CalcKeyHelper;
import kd.bd.macc.common.helper.OrgHelper;
import kd.bd.mpdm.formplugin.routebasedata.ProcessRouteEdit;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class CadRouterEditPlugin extends ProcessRouteEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit material = this.getControl("material");
        // Opening the material picker needs a creating organisation, read straight from the data
        // entity. Without one, an error is shown and the picker is cancelled.
        material.addBeforeF7SelectListener(evt -> {
            DynamicObject createorg = getModel().getDataEntity().getDynamicObject("createorg");
            if (createorg == null) {
                // 请选择创建组织。
                this.getView().showErrorNotification(ResManager.loadKDString("请选择创建组织。", "CadCostBomEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            // This is the list the picker will query with. Appending to it narrows whatever
            // filters are already there rather than replacing them.
            List<QFilter> qFilters = filterParameter.getQFilters();

            // 自定义属性
            param.setCustomParam("isShowAllNoOrg", "true");

            //只显示该组织的物料和基础资料物料
            QFilter materialFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", createorg.getLong("id"));
            // 排除配置属性为2的物料
            materialFilter.and(new QFilter("configproperties", "!=", "2"));
            // The organisation's base-data filter and the configproperties exclusion are joined
            // with and() before being added, so both must hold.
            qFilters.add(materialFilter);

        });
        //添加生产组织字段F7过滤事件
        BasedataEdit manuorgControl = this.getControl("manuorg");
        // Offers the union of two sets: organisations returned for the creating organisation under
        // duty "04", and organisations getAllToOrg returns for it. The two lists are concatenated
        // without removing duplicates.
        manuorgControl.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();

            // 生产组织可选范围满足：属于创建组织使用权的组织 或 上级组织层次高于创建组织且对其授权可用的组织
            DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
            if (createorg != null) {
                ArrayList<Long> orgIdList = new ArrayList<>();
                // 属于创建组织使用权的组织
                List<Long> useProOrg = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList((Long) createorg.getPkValue()),"04"/*使用权*/);
                if (!CollectionUtils.isEmpty(useProOrg)){
                    orgIdList.addAll(useProOrg);
                }
                // 上级组织层次高于创建组织且对其授权可用的组织
                List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10",
                        "04", (Long) createorg.getPkValue(), false);
                if (!CollectionUtils.isEmpty(productOrgs)){
                    orgIdList.addAll(productOrgs);
                }
                // The "in" filter is added even when both lookups returned nothing, so the picker
                // is then limited to an empty id list.
                qFilters.add(new QFilter("id", "in",orgIdList));
                return;
            }
            this.getView().showErrorNotification(ResManager.loadKDString("请选择创建组织。", "CadRouterEditPlugin_0", "macc-cad-formplugin", new Object[0]));
            evt.setCancel(true);
        });
        //添加创建组织字段F7过滤事件
        BasedataEdit createorgControl = this.getControl("createorg");
        // Mirrors the production organisation picker in the other direction, using duty "10" for
        // the production organisation and its getFromOrgs result. When no production organisation
        // is set, nothing is added and the picker is not cancelled, so it opens with only its
        // existing filters.
        createorgControl.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();

            // 创建组织可选范围满足：属于生产组织生产权的组织 或 下级组织层次低于生产组织且对其授权可生产的组织
            DynamicObject manuorg = (DynamicObject) getModel().getValue("manuorg");
            if (manuorg != null) {
                ArrayList<Long> orgIdList = new ArrayList<>();
                // 属于生产组织生产权的组织
                List<Long> useProOrg = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList((Long) manuorg.getPkValue()),"10"/*生产权*/);
                if (!CollectionUtils.isEmpty(useProOrg)){
                    orgIdList.addAll(useProOrg);
                }

                // 下级组织层次低于生产组织且对其授权可生产的组织
                List<Long> productOrgs = OrgUnitServiceHelper.getFromOrgs("04"/*使用权*/, (Long) manuorg.getPkValue(), "10"/*生产权*/);
                if (!CollectionUtils.isEmpty(productOrgs)){
                    orgIdList.addAll(productOrgs);
                }
                qFilters.add(new QFilter("id", "in",orgIdList));
                return;
            }
        });
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 隐藏wbs控件
        this.getView().setVisible(false, new String[] {"wbs"});
    }

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		ChangeData[] changeArr = e.getChangeSet();
		// Only edits to workstation1 in the second-level entry are handled here. Each change is
		// copied to workstation on the first-level row named by row3.
		switch (name) {
            case "workstation1":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changeData = changeArr[i];
                    int row = (int) this.getModel().getValue("row3", changeData.getRowIndex());
                    // A row3 of -1 ends the whole loop, not just this row. For example, if a
                    // change set has two rows and the first has row3 = -1, the second row is never
                    // copied.
                    if (row == -1) {
                        return;
                    }
                    this.getModel().setValue("workstation", changeData.getNewValue(), row);
                }
                return;
		}
	}


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parent page is looked up by its page id without its plugins, and only its cache is
        // read. When the form was not opened from a page, parentView is null and this step is
        // skipped.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView != null) {
            String manuorg = parentView.getPageCache().get("manuorg");
            if (!StringUtils.isEmpty(manuorg)) {
                // The cache holds the id as text, so Long.valueOf needs a numeric string. A
                // non-numeric value would throw NumberFormatException.
                getModel().setValue("manuorg", Long.valueOf(manuorg));
                // 设置manuorg字段（生产组织）为不可编辑状态
                getView().setEnable(false, "manuorg");
            }
        }

        // Runs whether or not the parent supplied a production organisation, so visibility always
        // follows the current creating organisation.
        changeManuorgStatus();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String status = (String) this.getModel().getValue("status");
        // When the status is anything other than "A", including null, the unsaved-change check is
        // turned off and closing does not prompt.
        if (!"A".equals(status)) {
            e.setCheckDataChange(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate fop = (FormOperate) args.getSource();
        String key = fop.getOperateKey();
        // The key is recomputed on every save or submit. It therefore always matches the material
        // master id and auxiliary property stored at that moment, even if they were edited after
        // the last save.
        if ("save".equals(key) || "submit".equals(key)) {
            DynamicObject dataEntity = getModel().getDataEntity();
            Map<String, Object> keycolMap = new HashMap(16);
            keycolMap.put("material", dataEntity.get("material.masterid"));
            keycolMap.put("auxproperty", dataEntity.get("auxproperty.id"));
            getModel().setValue("keycol", CalcKeyHelper.getCalcKey(keycolMap, new ArrayList(), true).getKeycol()); // 按物料和辅助属性计算keycol的取值
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult opResult = args.getOperationResult();
        // A null result or a failed operation skips the refresh, so the user keeps the unsaved
        // screen together with its errors.
        if (opResult != null && opResult.isSuccess()) {
            String opKey = args.getOperateKey();
            if ("save".equals(opKey) || "submit".equals(opKey) || "audit".equals(opKey)) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
        String entityName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Rows added to relentryentity are left as they are.
        if ("relentryentity".equals(entityName)) {
            //如果是关联工艺路线 
        } else if ("processentry".equals(entityName)) {
            // While the page cache flag is "1", adding process rows leaves production
            // organisations untouched.
            if (this.getPageCache().get("isbatchAdd") != null && "1".equals(this.getPageCache().get("isbatchAdd"))) {
                return;
            }
            // Only the first of the added rows is handled, even if several were added at once.
            RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
            int index = rowDataEntity.getRowIndex();
            //将一级子行的生产组织制空
            model.setValue("productionorg", null, index);
            int rowCount = model.getEntryRowCount("processentry1");
            // 将二级子行最后一条的生产组织制空
            if((rowCount-1) > -1){
                model.setValue("productionorg3", null, rowCount - 1);
            }
          
        } else if ("processentry1".equals(entityName)) {
            RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
            Object operationno3 = this.getModel().getValue("operationno3", rowDataEntity.getRowIndex());
            // Only a new second-level row without an operation number triggers the scan. A row
            // with an empty string counts the same as one with null.
            if (operationno3 == null || ("".equals(operationno3.toString()))) {
                int rowCount = model.getEntryRowCount("processentry1");
                for (int i = 0; i < rowCount; i++) {
                    // Each row whose row3 is -1 clears productionorg on the same row: the first
                    // selected row of entryentity. This assumes at least one row there is
                    // selected.
                    if ((int) model.getValue("row3", i) == -1) {
                        //获取entryentity当前选中的第一行
                        EntryGrid entryGrid = view.getControl("entryentity");
                        int row = entryGrid.getSelectRows()[0];
                        //将一级子行的生产组织制空
                        model.setValue("productionorg", null, row);
                    }
                }
            }
        }
    }
    

    /**
     * 
     * 	处理是否启用双层组织（生产组织）,及列表的维护
     * 
     */
    private void changeManuorgStatus(){
    	// The manuorg field is shown only when a creating organisation is set and OrgHelper
    	// reports multiple factories enabled for it. It is hidden in every other case.
    	DynamicObject accountorg = (DynamicObject)this.getModel().getValue("createorg");
    	if(accountorg != null) {
    		if (OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
                getView().setVisible(true, "manuorg");
            }else {
            	getView().setVisible(false, "manuorg");
            }
    	}else {
    		getView().setVisible(false, "manuorg");
    	}
    }
    
    /**
     * 	将一级单据体第i行的工作中心赋值给二级单据体第row行的工作中心（workstation1），为空时置空
     * 
     * @param vs 二级单据体的赋值器
     * @param row 二级单据体行号
     * @param i 一级单据体行号
     */
    protected void setFMMProcessValue3(TableValueSetter vs, int row, int i) {

        IDataModel model = this.getModel();
        if ( model.getValue("workstation",i) != null) {
            // Only the workstation's primary key is handed to the setter, not the whole object.
            vs.set("workstation1",((DynamicObject)model.getValue("workstation",i)).getPkValue(),row);
        }
        else {
            vs.set("workstation1",null,row);
        }
        
    }
}
