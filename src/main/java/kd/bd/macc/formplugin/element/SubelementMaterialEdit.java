/*
 * Maintains the set of materials linked to one cost subelement under one cost type. The cost type
 * id always comes from the form's "costtype" custom parameter. Choosing a subelement, or opening a
 * new form with a "subelement" parameter, loads that pair's stored links from
 * cad_subelement_material into the "materiallist" entry. The add button opens a modal multi-select
 * material list, and the rows picked there replace the entry. Saving deletes every stored link for
 * the subelement and cost type pair, then writes one link per distinct material in the entry, all
 * inside one transaction.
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SubelementMaterialEdit extends AbstractFormPlugin {

	/**
	 * Action id given to the material list's close callback, so that closedCallBack can recognise
	 * that list's return data.
	 */
	public static final String CALLBACKID_MATERIAL = "callbackid_material";

	/**
	 * 物料分录标识
	 */
	public static final String ENTITY_ENTRY = "materiallist";

	/**
	 * Key of the base data field on each entry row that holds the material.
	 */
	public static final String MATERIALID = "materialid";


	@Override
	public void initialize() {
		super.initialize();

		// Clicks from this toolbar, and from "toolbarap" registered in registerListener, are both
		// handled in itemClick.
		this.addItemClickListeners("advcontoolbarap");


		this.addListener();
	}

	protected void addListener() {

		BasedataEdit ele = this.getControl("subelement");

		// Limits the subelement picker to subelements listed in the element details of the cost
		// type's element type, and further to type "001".
		ele.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();

			List<QFilter> filters = new ArrayList<>();
			List<Object> list = this.getAllSubElementBy(this.getCostTypeId());



			// A null or empty result falls back to a filter on id -1, rather than leaving the
			// picker without any filter.
			if (list !=null && !list.isEmpty()) {
				filters.add(new QFilter("id", "in", list));
				filters.add(new QFilter("type", "in", Collections.singletonList("001")));
			} else {
				filters.add(new QFilter("id", "=", 	-1L));
			}


			filterParameter.setQFilters(filters);

		});
	}

	/**
	 * Returns null when the id is null or 0, the cost type or its element type is missing, or no
	 * details exist; otherwise it returns each detail's subelement value, duplicates included.
	 */
	private List<Object> getAllSubElementBy(Long costTypeId) {

		if (costTypeId == null || costTypeId == 0) {
			return null;
		}

		DynamicObject costType = BusinessDataServiceHelper.loadSingle(costTypeId,
				"cad_costtype");

		DynamicObjectCollection details = null;
		if (costType != null && costType.getDynamicObject("elementtype") != null) {
			QFilter eleTypeFilter = new QFilter("elementtype", "=",
					costType.getDynamicObject("elementtype").getPkValue());
			 details = QueryServiceHelper.query("cad_elementdetail",
					"id,subelement",
					new QFilter[] { eleTypeFilter });

		}

		if (details == null || details.isEmpty()) {
			return null;
		}

		List<Object> list = new ArrayList<>(details.size());
		details.forEach(s -> list.add(s.get("subelement")));

		return list;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
	}

	/**
	 * A HashSet removes repeated materials and rows with no material are skipped, so save writes
	 * at most one link per material.
	 */
	private Set<Long> getAllFormMaterialId() {
		Set<Long> ids = new HashSet<>();
		DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTITY_ENTRY);

		if (rows == null) {
			return ids;
		}

		for (DynamicObject row : rows) {
			DynamicObject material = row.getDynamicObject(MATERIALID);
			if (material == null) {
				continue;
			}
			ids.add(material.getLong("id"));
		}

		return ids;
	}

	/**
	 * Returns null only when an id is null. getCostTypeId gives 0 rather than null, so a form with
	 * no cost type still queries with costtype = 0.
	 */
	private Set<Long> getAllDbMaterialIdBy(Long costTypeId, Long subElementId) {
		if (subElementId == null || costTypeId == null) {
			return null;
		}

		QFilter costTypeFilter = new QFilter("costtype", "=", costTypeId);
		QFilter subElementFilter = new QFilter("subelement", "=",
				subElementId);

		Set<Long> ids = new HashSet<>();
		DynamicObjectCollection materials = QueryServiceHelper.query(
				"cad_subelement_material", "id,material",
				new QFilter[] { costTypeFilter, subElementFilter });

		// A null result makes fillMaterialInfo leave the entry untouched, while an empty set
		// clears the entry.
		if (materials == null) {
			return null;
		}

		for (DynamicObject row : materials) {
			ids.add(row.getLong("material"));
		}

		return ids;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		switch (evt.getItemKey()) {
			case "bar_add":
				Long costTypeId = this.getCostTypeId();
				// openMaterialF7 loads the cost type and reads its creating org, so a missing cost
				// type is stopped here with a tip.
				if (costTypeId == null || costTypeId < 1) {
					this.getView().showTipNotification(ResManager.loadKDString("请先填写“成本类型”。","SubelementMaterialEdit_0","macc-cad-formplugin",new Object[0]), 10000);
					break;
				}

				this.openMaterialF7();

				break;
			case "btn_save":
				this.save();
				break;
			default:
				break;
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// When the form is shown under app id "aca", the cost type field is hidden.
		if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
			this.getView().setVisible(false, new String[] { "costtype" });
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();

		if (!"subelement".equals(name)) {
			return;
		}

		// Picking a subelement replaces the entry with its stored materials; clearing the
		// subelement empties the entry.
		if (newValue != null) {
			Set<Long> materialIds = this
					.getAllDbMaterialIdBy(this.getCostTypeId(), ((DynamicObject) newValue).getLong("id"));
			this.fillMaterialInfo(materialIds);
		} else if (this.getModel().getEntryRowCount(ENTITY_ENTRY) > 0) {
			this.getModel().deleteEntryData(ENTITY_ENTRY);
		}
	}

	public void afterCreateNewData(EventObject e) {
		FormShowParameter fsp = this.getView().getFormShowParameter();
		// If the parameter is absent, subElementId is null, the lookup returns null and the entry
		// keeps its rows.
		Long subElementId = (Long) fsp.getCustomParam("subelement");

		Set<Long> materialIds = this.getAllDbMaterialIdBy(this.getCostTypeId(), subElementId);
		this.fillMaterialInfo(materialIds);

		this.getModel().setValue("subelement", subElementId);
		this.getModel().setValue("costtype", this.getCostTypeId());
	}

	private void openMaterialF7() {
		// The second argument opens the material list in multi-select mode.
		ListShowParameter lsp = ShowFormHelper.createShowListForm("bd_material", true);
		ListFilterParameter filterParam = new ListFilterParameter();
		List<QFilter> qFilters = filterParam.getQFilters();

		qFilters.add(new QFilter("status", "=", "C"));
		qFilters.add(new QFilter("enable", "=", true));
		qFilters.add(getNotRelMatQF());

		DynamicObject costType = BusinessDataServiceHelper.loadSingle(this.getCostTypeId(),
				"cad_costtype");
		// The creating org of the cost type decides which materials the base data filter lets
		// through.
		Long orgId = costType.getDynamicObject("createorg").getLong("id");

		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId);

		if (baseDataFilter != null) {
			qFilters.add(baseDataFilter);
		}

		lsp.setListFilterParameter(filterParam);
		lsp.getOpenStyle().setShowType(ShowType.Modal);
		// Materials already in the entry start out preselected, so confirming the list without
		// changes keeps them.
		lsp.setSelectedRows(this.getAllFormMaterialId().toArray());
		lsp.setCloseCallBack(new CloseCallBack(this, CALLBACKID_MATERIAL));
		this.getView().showForm(lsp);
	}

	/**
	 * 排除同一成本类型下已关联到其他子要素的物料
	 */
	private QFilter getNotRelMatQF(){
		// Reads the cost type from the model field, not from the custom parameter. Materials
		// already in the entry are left out of the query and so stay selectable. Example: entry
		// holds M1, stored links under this cost type are M1 and M2; the query returns M2 only,
		// and the filter hides M2.
		List<QFilter> qfList = new ArrayList<>();
		qfList.add(new QFilter("costtype", "=", getModel().getDataEntity().getLong("costtype.id")));
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTITY_ENTRY);
		if (!entryEntity.isEmpty()) {
			List<Object> currMatIds = new ArrayList<>();
			entryEntity.forEach(e -> currMatIds.add(e.get("materialid.id")));
			qfList.add(new QFilter("material", "not in", currMatIds));
		}
		DynamicObjectCollection subEleMats = QueryServiceHelper.query("cad_subelement_material", "material",
				qfList.toArray(new QFilter[0]));
		
		if (subEleMats.isEmpty()) {
			// Returns a filter on id != -1 instead of null, so the caller can add the result
			// without a null check.
			return new QFilter("id", "!=", -1L);
		}
		
		List<Object> matIds = new ArrayList<>();
		subEleMats.forEach(e -> matIds.add(e.get("material")));
		
		return new QFilter("id", "not in", matIds);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();


		// Return data that is not a row collection is ignored, as is an empty selection.
		if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
			return;
		}

		ListSelectedRowCollection ids = (ListSelectedRowCollection) e.getReturnData();

		if (ids != null && ids.size() > 0) {

			switch (actionId) {
				case CALLBACKID_MATERIAL:
					this.fillMaterialInfo(ids);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The TreeSet drops duplicates and sorts ids ascending, so entry rows come out in ascending
	 * material id order. The selection replaces the whole entry rather than adding to it.
	 */
	private void fillMaterialInfo(ListSelectedRowCollection rows) {
		Set<Long> materialIds = new TreeSet<>();

		for (ListSelectedRow row : rows) {
			materialIds.add((Long) row.getPrimaryKeyValue());
		}

		this.fillMaterialInfo(materialIds);
	}

	/**
	 * Null leaves the entry as it is, an empty set clears it, and any other set clears it and
	 * creates one row per id.
	 */
	private void fillMaterialInfo(Set<Long> materialIds) {
		if (materialIds == null) {
			return;
		}

		if (this.getModel().getEntryRowCount(ENTITY_ENTRY) > 0) {
			this.getModel().deleteEntryData(ENTITY_ENTRY);
		}

		if (materialIds.isEmpty()) {
			return;
		}

		// Values are set between beginInit and endInit, then the entry view is refreshed once
		// after all rows are filled.
		this.getModel().beginInit();
		int[] rowIndexes = this.getModel().batchCreateNewEntryRow(ENTITY_ENTRY, materialIds.size());
		int i = 0;
		for (Long materialId : materialIds) {
			this.getModel().setValue(MATERIALID, materialId, rowIndexes[i]);
			i++;
		}
		this.getModel().endInit();
		this.getView().updateView(ENTITY_ENTRY);
	}

	/**
	 * An empty parameter gives 0; a value that is not numeric makes Long.parseLong throw
	 * NumberFormatException.
	 */
	private Long getCostTypeId() {
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String costTypeId = (String) fsp.getCustomParam("costtype");

		if (StringUtils.isEmpty(costTypeId)) {
			return 0L;
		}

		return Long.parseLong(costTypeId);
	}

	private Long getSubelementId() {
		DynamicObject subelement = (DynamicObject) this.getModel().getValue("subelement");

		if (subelement == null) {
			return 0L;
		}

		return subelement.getLong("id");
	}

	/**
	 * Delete-then-insert runs inside TX.required. On any exception the transaction is marked for
	 * rollback, so the delete is undone along with the inserts, and an error tip is shown.
	 * Example: entry rows M1, M1, M3 replace the stored links with two links. An empty entry
	 * removes all links for the pair and saves an empty array.
	 */
	private void save() {
		if (this.getSubelementId() == 0L) {
			this.getView().showTipNotification(ResManager.loadKDString("请先填写“成本子要素”。","SubelementMaterialEdit_3","macc-cad-formplugin",new Object[0]));
			return;
		}
		try(TXHandle txHandle = TX.required()) {
			try {
				DeleteServiceHelper.delete("cad_subelement_material",
						QFilter.of("subelement = ? and costtype = ?", this.getSubelementId(),this.getCostTypeId()).toArray());

				DynamicObjectType type = EntityMetadataCache
						.getDataEntityType("cad_subelement_material");

				Set<Long> ids = this.getAllFormMaterialId();
				List<DynamicObject> list = new ArrayList<>(10);

				for (Long matId : ids) {
					// Each new link records the current user and the current time as both creator
					// and modifier.
					DynamicObject item = BusinessDataServiceHelper.newDynamicObject("cad_subelement_material");
					item.set("subelement", this.getSubelementId());
					item.set("costtype", this.getCostTypeId());
					item.set("material", matId);

					item.set("creater", RequestContext.get().getUserId());
					item.set("modifier", RequestContext.get().getUserId());
					item.set("modifydate", new Date());
					item.set("createdate", new Date());

					list.add(item);
				}

				SaveServiceHelper.save(type, list.toArray(new DynamicObject[0]));
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","SubelementMaterialEdit_1","macc-cad-formplugin",new Object[0]));
			} catch (Exception e) {
				txHandle.markRollback();
				this.getView().showErrorNotification(ResManager.loadKDString("保存失败。","SubelementMaterialEdit_2","macc-cad-formplugin",new Object[0]));
			}
		}
	}
}
