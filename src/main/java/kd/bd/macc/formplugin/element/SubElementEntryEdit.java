/*
 * Keeps the set of expense items linked to one cost subelement under one cost type, stored as
 * cad_subelemententry rows. The cost type comes from the form's custom parameter. The subelement
 * F7 is limited to subelements listed in cad_elementdetail for that cost type's element type.
 * Choosing a subelement, or opening the form with one, loads its saved expense items into the
 * expenseitemlist grid, and the toolbar add button opens a modal expense item list whose selection
 * rebuilds the grid. The save button deletes the saved rows for the subelement and cost type, then
 * inserts one row per distinct grid item, inside one transaction.
 */
package kd.bd.macc.formplugin.element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SubElementEntryEdit extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(SubElementEntryEdit.class);
    
    /**
     * Action id passed to the expense item list's CloseCallBack and matched again in
     * closedCallBack to route the returned selection.
     */
    public final static String CALLBACKID_EXPENSEITEM = "callbackid_expenseitem";
    public final static String ENTITY_ENTRY = "expenseitemlist";  // 列表实体
    public final static String EXPENSEITEMID = "expenseitemid";   // 栏位
    
    // 插件初始化
    @Override
    public void initialize() {
        super.initialize();
        // Without this registration, itemClick would not receive the bar_add key.
        this.addItemClickListeners("advcontoolbarap");   // 工具栏标识
        addListener();
    }
    
    protected void addListener () {
    	// 给子要素添加监听
    	BasedataEdit ele = this.getControl("subelement");
    	// Runs each time the subelement F7 is about to open, so the filter always reflects the
    	// current cost type.
    	ele.addBeforeF7SelectListener(
    			evt -> {
    				ListShowParameter param =(ListShowParameter)evt.getFormShowParameter();
        			ListFilterParameter filterParameter =param.getListFilterParameter();
    				List<QFilter> filters = new ArrayList<>();
    				// Null comes back both when the cost type is not set and when no detail rows
    				// exist, and both lead to the match-nothing filter.
    				List<Object> list = getAllSubElementBy(getCostTypeId());
    				if (list !=null && !list.isEmpty()) {
    					filters.add(new QFilter("id","in",list));
    					// A subelement must both appear in the detail list and have type "002" to
    					// be offered.
    					filters.add(new QFilter("type","in",Collections.singletonList("002")));
					} else {
						// 无数据，设置过滤条件不会满足
						filters.add(new QFilter("id","=",-1L));
					}
    				// With an empty list, the only filter is id = -1, so the F7 shows no rows.
    				filterParameter.setQFilters(filters);
    			}
    	);
    	
    }
    
    /**
     * 从成本要素明细中，根据成本类型，查询子要素id
     */
    private List<Object> getAllSubElementBy(Long costTypeId){
    	// Zero is what getCostTypeId returns when the custom parameter is missing.
    	if (costTypeId == null || costTypeId == 0L) {
			return null;
		}
    	// 查询成本类型
    	DynamicObject costType = BusinessDataServiceHelper.loadSingle(costTypeId, "cad_costtype");
    	DynamicObjectCollection details =null;
    	// If the cost type cannot be loaded or has no element type, details stays null and the
    	// method returns null.
    	if (costType!=null && costType.getDynamicObject("elementtype")!=null) {
    		QFilter eleTypeFilter=new QFilter("elementtype","=",costType.getDynamicObject("elementtype").getPkValue());
    		details = QueryServiceHelper.query("cad_elementdetail", "id,subelement", new QFilter[] { eleTypeFilter });
    	
    	}
    	if (details==null || details.isEmpty()) {
    		return null;
		}
    	List<Object> list=new ArrayList<Object>(details.size());
    	// Values are added as queried, so a subelement listed on several detail rows appears more
    	// than once; the "in" filter is unaffected.
    	details.forEach(s->list.add(s.get("subelement")));
    	return list;
    }
    
    // 注册监听器
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes btn_save clicks to click, which starts save.
        this.addClickListeners("btn_save");
    }

    // 获得所有表单中费用项目编码ID
    private Set<Long> getAllFormExpenseItemId() {
        // Returns an empty set rather than null for an empty grid, and the set drops duplicates,
        // so an item entered on two rows counts once.
        final Set<Long> ids = new HashSet<Long>();
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTITY_ENTRY);
        if (CadEmptyUtils.isEmpty(rows)) {
            return ids;
        }
        
        for (DynamicObject row : rows) {
            DynamicObject expenseitem = row.getDynamicObject(EXPENSEITEMID);
            // Rows with no expense item chosen are skipped, so save never writes them.
            if (expenseitem == null) {
                continue;
            }
            ids.add(expenseitem.getLong("id"));
        }

        return ids;
    }
    
    // 获得成本类型和子要素下已保存的费用项目ID
    private Set<Long> getAllDbExpenseItemIdBy(Long costTypeId, Long subElementId) {
        // Null here, unlike an empty set, makes fillExpenseItemInfo leave the grid as it is; a
        // cost type of 0 is not null, so the query still runs with 0.
        if (subElementId == null || costTypeId == null) {
            return null;
        }
        QFilter costTypeFilter = new QFilter("costtype", "=", costTypeId);
		QFilter subElementFilter = new QFilter("subelement", "=", subElementId);
        final Set<Long> ids = new HashSet<Long>();
        DynamicObjectCollection expenseitems = QueryServiceHelper.query("cad_subelemententry", "id,expenseitem", new QFilter[] { costTypeFilter, subElementFilter });
        if (expenseitems == null) {
            return null;
        }
        
        for (DynamicObject row : expenseitems) {
            ids.add(row.getLong("expenseitem"));
        }

        return ids;

    }
    
    // 工具栏点击事件（监听）
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
        case "bar_add": // 新增
            final Long costTypeId = getCostTypeId();
            // getCostTypeId returns 0 when no cost type was passed, so that case shows the tip
            // instead of opening the list.
            if (costTypeId != null && costTypeId >= 1L) {
                this.openExpenseItemF7();
            }
            else {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写“成本类型”。", "SubElementEntryEdit_0", "macc-cad-formplugin"), 10000);
            }
            break;

        default:
            break;

        }
    }

    // 事件绑定数据后
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 如果是ACA界面。隐藏成本类型
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            this.getView().setVisible(false, new String[] { "costtype" });
        }
    }

    // 根据变化栏目进行处理
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change-set entry is read; for subelement the new value is the chosen
        // DynamicObject, or null when cleared.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("subelement".equals(name)) {
        	if (newValue != null) {
        		// Replaces the grid with the items already saved for the new subelement under the
        		// current cost type, dropping any unsaved edits.
        		Set<Long> expenseItemIds = this.getAllDbExpenseItemIdBy(this.getCostTypeId(), ((DynamicObject) newValue).getLong("id"));
                this.fillExpenseItemInfo(expenseItemIds);
			} else {
				// Clearing the subelement empties the grid; save then asks for a subelement.
				if (this.getModel().getEntryRowCount(ENTITY_ENTRY) > 0) {
	                this.getModel().deleteEntryData(ENTITY_ENTRY);
	            }
			}
            
        }
    }

    // 新建数据后
    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs when the form is opened for new data, so the saved items appear without the user
        // picking the subelement again.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // 取子要素
        Long subElementId = (Long) fsp.getCustomParam("subelement");
        // 取费用项目已经存在的数据
        Set<Long> expenseItemIds = this.getAllDbExpenseItemIdBy(this.getCostTypeId(), subElementId);
        // 修改实体费用项目数据
        this.fillExpenseItemInfo(expenseItemIds);
        // The grid is filled before the subelement and cost type fields are set from the same
        // parameters.
        this.getModel().setValue("subelement", subElementId);
        this.getModel().setValue("costtype", this.getCostTypeId());
    }

    // 打开费用项目基础资料F7
    private void openExpenseItemF7() {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("er_expenseitemedit", true);
        ListFilterParameter filterParam = new ListFilterParameter();
        // Only items with status "C" that are enabled and are leaf nodes are offered.
        filterParam.getQFilters().add(new QFilter("status", "=", "C"));
        filterParam.getQFilters().add(new QFilter("enable", "=", true));
        filterParam.getQFilters().add(new QFilter("isleaf", "=", true));
        DynamicObject costType = BusinessDataServiceHelper.loadSingle(this.getCostTypeId(), "cad_costtype");
        // The cost type's creating org scopes the base data filter, so only expense items
        // available to that org are listed.
        Long orgId = costType.getDynamicObject("createorg").getLong("id");
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", orgId);
        if (baseDataFilter != null) {
            filterParam.getQFilters().add(baseDataFilter);
        }
        lsp.setListFilterParameter(filterParam);
        // 已经存在的数据
        lsp.setSelectedRows(this.getAllFormExpenseItemId().toArray());
        lsp.setCloseCallBack(new CloseCallBack(this, CALLBACKID_EXPENSEITEM));
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(lsp);
    }

    // 回调
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Null or non-list return data, and an empty selection, end here without touching the
        // grid.
        if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection ids = (ListSelectedRowCollection) e.getReturnData();
        if (ids == null || ids.size() <= 0) {
            return;
        }
        switch (actionId) {
        case CALLBACKID_EXPENSEITEM:
            this.fillExpenseItemInfo(ids);
            break;

        default:
            break;

        }
    }

    private void fillExpenseItemInfo(ListSelectedRowCollection rows) {
        // The TreeSet sorts ids ascending and drops repeats, so picks 30, 10, 30 become rows 10
        // then 30.
        Set<Long> expenseItemIds = new TreeSet<Long>();
        for (ListSelectedRow row : rows) {
            expenseItemIds.add((Long) row.getPrimaryKeyValue());
        }
        this.fillExpenseItemInfo(expenseItemIds);
    }

    // 列表中填充数据
    private void fillExpenseItemInfo(Set<Long> expenseItemIds) {
        // Null means the saved items could not be looked up, so the grid is kept; an empty set
        // instead clears the grid and adds nothing.
        if (expenseItemIds == null) {
            return;
        }
        IDataModel model = this.getModel();
        // The grid is rebuilt from scratch each time, so rows picked in the F7 replace the current
        // rows rather than adding to them. openExpenseItemF7 preselects the current items so the
        // user can keep them.
        if (model.getEntryRowCount(ENTITY_ENTRY) > 0) {
            model.deleteEntryData(ENTITY_ENTRY);
        }
        for (Long expenseItemId : expenseItemIds) {
            // createNewEntryRow returns the index of the appended row, which setValue uses to
            // place the item on that row.
            int rowIndex = model.createNewEntryRow(ENTITY_ENTRY);
            model.setValue(EXPENSEITEMID, expenseItemId, rowIndex);
        }
    }

    // 监听事件
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only btn_save is registered for clicks, so the source is expected to be that button.
        Button btn = (Button) evt.getSource();
        if ("btn_save".equals(btn.getKey())) {
            this.save();
        }
    }

    private Long getCostTypeId() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String costTypeId = (String) fsp.getCustomParam("costtype");
        // A missing cost type parameter yields 0, not null. Callers treat 0 as "not set"
        // (getAllSubElementBy and the >= 1 check in itemClick).
        if (StringUtils.isEmpty(costTypeId)) {
            return 0L;
        }
        return Long.parseLong(costTypeId);
    }

    private Long getSubelementId() {
        DynamicObject subelement = (DynamicObject) this.getModel().getValue("subelement");
        if (subelement == null) {
            // Zero stands for "no subelement", which save checks before writing.
            return 0L;
        }
        return subelement.getLong("id");
    }

    private void save() {
        // Save stops here when no subelement is chosen, before any delete.
        if (getSubelementId() == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写“成本子要素”。", "SubElementEntryEdit_3", "macc-cad-formplugin"));
            return;
        }
        // Ids are taken from the grid after deduplication, so each expense item yields one saved
        // row.
        Set<Long> ids = this.getAllFormExpenseItemId();
        List<DynamicObject> list = new ArrayList<>();
        if (!CadEmptyUtils.isEmpty(ids)) {
            for (Long expenseItemId : ids) {
                // The new rows are built before the transaction opens, each stamped with the
                // current user and time as both creator and modifier.
                DynamicObject item = BusinessDataServiceHelper.newDynamicObject("cad_subelemententry");
                item.set("subelement", getSubelementId());
                item.set("costtype", getCostTypeId());
                item.set("expenseitem", expenseItemId);
                item.set("creater", RequestContext.get().getUserId());  // 创建者
                item.set("modifier", RequestContext.get().getUserId()); // 修改者
                item.set("modifydate", new Date());  // 修改时间
                item.set("createdate", new Date());  // 创建时间
                list.add(item);
            }
        }
        
        // Delete and insert share one transaction, so the saved set is replaced as a whole; an
        // empty grid only deletes the existing rows.
        try (TXHandle txHandle=TX.required()) {
            try {
            	// 删除
                DeleteServiceHelper.delete("cad_subelemententry", 
                		QFilter.of("subelement = ? and costtype = ?", getSubelementId(),getCostTypeId()).toArray()
                		); 
                
                // 保存
                if (!CadEmptyUtils.isEmpty(list)) {
                    // The entity type is needed by SaveServiceHelper.save to persist the plain
                    // DynamicObjects built above.
                    DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_subelemententry");
                    SaveServiceHelper.save(type,list.toArray(new DynamicObject[0]));
                }
    		
                // The success tip is shown inside the try, so it appears only when both the delete
                // and the insert finished without an exception.
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SubElementEntryEdit_1", "macc-cad-formplugin"));
    		} catch (Exception e) {
    			// The exception is logged and the transaction rolled back; the user sees the
    			// failure tip, and no rows change.
    			logger.error(e.getMessage(), e);
    			txHandle.markRollback();
    			this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "SubElementEntryEdit_2", "macc-cad-formplugin"));
    		}
        }
    }
    
}
