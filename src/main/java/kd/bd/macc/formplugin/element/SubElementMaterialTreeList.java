/*
 * Shows the cost sub-elements of the chosen cost type as leaf nodes under one fixed root, and
 * limits the relation list to the sub-element in focus. The cost type id lives in the page cache
 * under "costtype". filterContainerInit fills the cost-type filter options and caches the first
 * one, a search click replaces it, and getCacheCostType falls back to the first cost type from
 * CostTypeHelper.getCostTypes when nothing is cached. Each of these paths ends in rebuildTreeNode,
 * which loads sub-elements through getAllSubElementBy; nodeClickFilter reuses the same lookup to
 * filter rows. The add-relation button opens an edit form in a new tab, and closing that form
 * refreshes the list and clears the selection.
 */
package kd.bd.macc.formplugin.element;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bd.macc.common.constant.CommonConstant;
import kd.bd.macc.common.helper.CostTypeHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 成本要素分类与物料的关系维护基础资料列表插件。
 *
 */
public class SubElementMaterialTreeList extends StandardTreeListPlugin implements AfterSearchClickListener {

	/**
	 * Id of the node captioned "全部" that rebuildTreeNode creates; nodeClickFilter, treeNodeClick
	 * and openEditView treat this id, or an empty focus id, as no sub-element chosen.
	 */
	private static final String TREE_ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
	/**
	 * Handed to the framework in createTreeListView, so the tree is driven by
	 * SubElementMaterialTreeListView.
	 */
	private SubElementMaterialTreeListView treeListView = new SubElementMaterialTreeListView();

	@Override
	public void initialize() {
		super.initialize();
		// Item clicks from this toolbar reach itemClick and beforeItemClick below.
		this.addItemClickListeners("advcontoolbarap");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		FilterContainer fc = this.getControl("filtercontainerap");
		// Registers this plugin as the filter container's after-search listener.
		fc.addAfterSearchClickListener(this);
	}

	@Override
	public void createTreeListView(CreateTreeListViewEvent e) {
		super.createTreeListView(e);
		e.setView(treeListView);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	/**
	 * Follows cost type, then its element type, then the cad_elementdetail rows of that element
	 * type, and returns their subelement objects. It returns null, not an empty list, when the id
	 * is empty, when the cost type or its element type is missing (a tip is shown first), or when
	 * no detail rows match. A list entry can be null, so callers skip nulls.
	 */
	private List<DynamicObject> getAllSubElementBy(String costType) {
		if (StringUtils.isEmpty(costType)) {
			return null;
		}
		// The id must be numeric text, because Long.valueOf throws NumberFormatException
		// otherwise.
		DynamicObject costTypeObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(costType), "cad_costtype");
		DynamicObject[] details = null;
		if (costTypeObj == null || costTypeObj.getDynamicObject("elementtype") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("所选成本类型下的成本要素分类为空。",
					"SubElementMaterialTreeList_0", "macc-cad-formplugin", new Object[0]));
		} else {
			QFilter eleTypeFilter = new QFilter("elementtype", "=", costTypeObj.getDynamicObject("elementtype").getPkValue());

			// Only sub-elements whose type equals "001" and that are enabled are kept.
			QFilter subelementFilter = new QFilter("subelement.type", "=", "001");
			subelementFilter.and("subelement.enable", "=", true);
			details = BusinessDataServiceHelper.load("cad_elementdetail", "id,subelement",
					new QFilter[] { eleTypeFilter, subelementFilter });

		}
		if (details == null || details.length == 0) {
			return null;
		}
		List<DynamicObject> list = new ArrayList<>(details.length);
		for (DynamicObject detail : details) {
			list.add(detail.getDynamicObject("subelement"));
		}
		return list;
	}

	@Override
	public void initTreeToolbar(EventObject e) {
		super.initTreeToolbar(e);
		// With new, edit and delete hidden, the nodes come only from rebuildTreeNode.
		this.getView().setVisible(Boolean.FALSE, new String[] { "btnnew", "btnedit", "btndel" });
		this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanel_treebtn" });
	}

	/**
	 * The root is added before the lookup, so an empty result still shows the root alone. Focus
	 * and expand happen only when at least one sub-element was found. Each leaf uses the
	 * sub-element primary key as its node id, which treeNodeClick and nodeClickFilter later parse
	 * back.
	 */
	private void rebuildTreeNode() {
		TreeView tree = this.getView().getControl("treeview");
		if (tree == null) {
			return;
		}
		TreeNode rootNode = new TreeNode("", TREE_ROOT_ID,
				ResManager.loadKDString("全部", "SubElementMaterialTreeList_1", "macc-cad-formplugin", new Object[0]), true);
		tree.deleteAllNodes();
		tree.addNode(rootNode);
		String costType = this.getCacheCostType();
		List<DynamicObject> list = this.getAllSubElementBy(costType);
		if (list == null || list.isEmpty()) {
			return;
		}
		for (DynamicObject subEle : list) {
			if (subEle == null) {
				continue;
			}
			TreeNode node = new TreeNode(TREE_ROOT_ID, String.valueOf(subEle.getPkValue()), subEle.getString("name"), false);
			tree.addNode(node);
		}
		tree.focusNode(rootNode);
		tree.expand(TREE_ROOT_ID);
	}

	/**
	 * Example: with the root in focus and sub-elements 101 and 102 found, the filter is subelement
	 * in (101, 102). With node "101" in focus, it is subelement = 101. With the root in focus and
	 * no sub-elements, the default subelement = -1 filter stays.
	 */
	@Override
	protected QFilter nodeClickFilter() {

		QFilter resultFilter = super.nodeClickFilter();
		TreeView treeView = this.getControl("treeview");
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		String costTypeId = this.getCacheCostType();
		QFilter filter = new QFilter("subelement", "=", -1L);
		if (StringUtils.isEmpty(focusNodeId) || TREE_ROOT_ID.equals(focusNodeId)) {
			List<DynamicObject> list = this.getAllSubElementBy(costTypeId);
			if (list != null && !list.isEmpty()) {
				Set<Long> ids = new HashSet<>();
				list.forEach(s -> {
					if (s != null) {
						// The primary key goes through toString so any key type becomes a Long;
						// the Set drops duplicates.
						ids.add(Long.valueOf(s.getPkValue().toString()));
					}
				});

				filter = new QFilter("subelement", "in", ids);
			}
		} else {
			filter = new QFilter("subelement", "=", Long.valueOf(focusNodeId));
		}
		if (resultFilter == null) {
			resultFilter = filter;
		} else {
			// Combined with AND so that base filters still apply.
			resultFilter = resultFilter.and(filter);
		}
		return resultFilter;
	}

	/**
	 * For a leaf node, checks that the cad_subelement record still exists before the list is
	 * filtered by it. If the record is gone, a tip shows the node text, the tree is rebuilt from
	 * the current cost type, and the event is cancelled so the stale id never reaches
	 * nodeClickFilter. Empty or root ids go straight to the base handler.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		TreeView treeView = (TreeView) e.getSource();
		Map<String, Object> node = treeView.getTreeState().getFocusNode();
		String nodeId = String.valueOf(node.get("id"));
		if (StringUtils.isEmpty(nodeId) || TREE_ROOT_ID.equals(nodeId)) {
			super.treeNodeClick(e);
		} else {
			// 先判断节点是否已经存在
			if (!QueryServiceHelper.exists("cad_subelement", nodeId)) {
				this.getView()
						.showTipNotification(String
								.format(ResManager.loadKDString("%s数据已不存在，请刷新页面后再操作。",
										"SubElementMaterialTreeList_2", "macc-cad-formplugin", new Object[0]),
										node.get("text")));
				this.rebuildTreeNode();
				e.setCancel(true);
			} else {
				super.treeNodeClick(e);
			}
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
		case "bar_addrel":
			this.openEditView();
			break;
		case "bar_refresh":
			// Only the list is reloaded; the tree keeps its nodes.
			this.getView().updateView("billlistap");
			break;
		default:
			break;
		}

	}

	/**
	 * Export needs at least one selected row; otherwise the click is cancelled. The base handler
	 * runs last, so it sees the cancel flag.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		switch (evt.getItemKey()) {
		case "bar_export":
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();
			if (rows.size() < 1) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先选择需要导出的数据。",
								"SubElementMaterialTreeList_3", "macc-cad-formplugin", new Object[0]));
				evt.setCancel(true);
			}
			break;
		default:
			break;
		}

		super.beforeItemClick(evt);
	}

	/**
	 * Takes the sub-element id from the focused non-root node; a null node id becomes 0. Otherwise
	 * it takes the subelement of the single selected relation row. More than one selected row
	 * stops with a tip. With the root in focus and no row selected, subElementId stays null and
	 * the form still opens.
	 */
	private void openEditView() {
		// 没有选中物料，从成本要素维护进入。
		TreeView treeView = this.getControl("treeview");
		TreeView.TreeState treeState = treeView.getTreeState();
		Map<String, Object> focusNode = treeState.getFocusNode();
		Long subElementId = null;
		if (focusNode != null && !TREE_ROOT_ID.equals(focusNode.get("id"))) {
			subElementId = Optional.ofNullable(focusNode.get("id")).map(s -> Long.parseLong(s.toString())).orElse(0L);
		}
		// 没有选中成本要素，选中物料后进入成本要素物料维护。
		if (CadEmptyUtils.isEmpty(subElementId)) {
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();
			ListSelectedRow row = null;
			if (!CadEmptyUtils.isEmpty(rows) && rows.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("只能选择一条物料数据进行关系维护。",
						"SubElementMaterialTreeList_4", "macc-cad-formplugin", new Object[0]));
				return;
			} else {
				if (!CadEmptyUtils.isEmpty(rows)) {
					row = rows.get(0);
				}
			}
			if (row != null && row.getPrimaryKeyValue() != null) {
				// The row may have been deleted since the list was loaded.
				if (!QueryServiceHelper.exists("cad_subelement_material", row.getPrimaryKeyValue())) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("数据不存在请刷新重试。",
									"SubElementMaterialTreeList_5", "macc-cad-formplugin", new Object[0]));
					return;
				}
				DynamicObject relation = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
						"cad_subelement_material");
				subElementId = relation.getDynamicObject("subelement").getLong("id");
			}

		}

		// 显示成本要素物料编辑表单
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("cad_subele_material_edit");
		fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		fsp.setCustomParam("costtype", this.getCacheCostType());
		fsp.setCustomParam("subelement", subElementId);
		// This callback sends the close event to closedCallBack, which refreshes the list.
		fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "form"));
		this.getView().showForm(fsp);
	}

	// 物料超链接点击。
	public void billListHyperLinkClick(HyperLinkClickArgs e) {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (!CadEmptyUtils.isEmpty(rows) && rows.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("只能选择一条物料数据进行关系维护。",
					"SubElementMaterialTreeList_4", "macc-cad-formplugin", new Object[0]));
			e.setCancel(true);
		}

	}

	public void expandClick(ListExpandEvent e) {
	}

	public void hyperLinkClick(ListHyperLinkClickEvent e) {
	}

	/**
	 * Does nothing in lookup mode. Otherwise it handles only the first common filter column whose
	 * field starts with "costtype.". It replaces that column's options, defaults to and caches the
	 * first cost type, and rebuilds the tree. If there are no cost types, the cache is left alone
	 * and rebuildTreeNode relies on the fallback in getCacheCostType.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (listShowParameter.isLookUp())
			return;

		FilterContainerInitEvent event = args.getFilterContainerInitEvent();
		List<FilterColumn> fcs = event.getCommonFilterColumns();
		for (FilterColumn filterColumn : fcs) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();

			if (fieldName.startsWith("costtype.")) {
				List<ComboItem> comboItems = commonFilterColumn.getComboItems();
				comboItems.clear();
				final String appId = this.getView().getFormShowParameter().getAppId();
				List<ComboItem> costTypes = this.getCostTypeComboItemList(appId);
				if (costTypes == null || costTypes.isEmpty()) {
					this.getView()
							.showTipNotification(
									ResManager.loadKDString("当前用户没有可使用的“成本类型”。",
											"SubElementMaterialTreeList_6", "macc-cad-formplugin", new Object[0]));
				} else {
					commonFilterColumn.setComboItems(costTypes);
					ComboItem item = costTypes.get(0);
					// 默认选择第一个
					commonFilterColumn.setDefaultValue(item.getValue());

					this.getPageCache().put("costtype", item.getValue());
				}

				if ("aca".equals(appId)) {
					this.getView().setVisible(Boolean.FALSE, new String[] { "filtergridview" });
				}

				this.rebuildTreeNode();
				break;
			}
		}
	}

	/**
	 * 获取成本类型列表。
	 */
	protected List<ComboItem> getCostTypeComboItemList(final String appId) {
		List<ComboItem> costTypeItems = new ArrayList<>();
		if ("aca".equals(appId)) {
			DynamicObject costType = CostTypeHelper.getCostTypesById(CommonConstant.ACA_COST_TYPE_ID);
			ComboItem item = this.makeComboItem(costType);
			costTypeItems.add(item);
		} else {
			DynamicObject[] costTypes = CostTypeHelper.getCostTypesBy(null);
			if (costTypes == null || costTypes.length == 0) {
				return costTypeItems;
			}
			for (DynamicObject costType : costTypes) {
				ComboItem item = this.makeComboItem(costType);
				if (!costTypeItems.contains(item) && costType.getLong("id") != CommonConstant.ACA_COST_TYPE_ID.longValue()) {
					costTypeItems.add(item);
				}
			}
		}
		return costTypeItems;
	}

	private ComboItem makeComboItem(DynamicObject costType) {
		ComboItem item = new ComboItem();
		item.setCaption(new LocaleString(costType.getString("name")));
		// The value is the id text that ends up cached as "costtype".
		item.setValue(costType.getString("id"));
		return item;
	}

	/**
	 * Returns the cached id. If none is cached, it caches and returns the first cost type from
	 * getCostTypes. It returns null when there are no cost types.
	 */
	private String getCacheCostType() {
		String id = this.getPageCache().get("costtype");
		if (StringUtils.isEmpty(id)) {
			id = this.getDefaultSelectCostType();
			if (StringUtils.isNotEmpty(id)) {
				this.getPageCache().put("costtype", id);
			}
		}
		return id;

	}

	private String getDefaultSelectCostType() {
		DynamicObject[] costTypes = CostTypeHelper.getCostTypes();
		if (costTypes == null || costTypes.length < 1) {
			return null;
		}
		return String.valueOf(costTypes[0].getLong("id"));
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		// Example: {"customfilter":[{"Value":["123"]}]} caches "123" as the cost type and rebuilds
		// the tree. Missing or empty entries leave both unchanged.
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		if (filterValues.containsKey("customfilter")) {
			List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
			if (customfilter == null || customfilter.isEmpty()) {
				return;
			}
			Map<String, List<Object>> map = customfilter.get(0);
			List<Object> vals = map.get("Value");
			if (vals == null || vals.isEmpty()) {
				return;
			}
			this.getPageCache().put("costtype", String.valueOf(vals.get(0)));
			this.rebuildTreeNode();
		}

	}

	/**
	 * Filters on property "group" are removed through the iterator, which avoids
	 * ConcurrentModificationException. Rows are then sorted by material number, name and model.
	 */
	public void setFilter(SetFilterEvent e) {
		List<QFilter> filters = e.getQFilters();
		if (!CadEmptyUtils.isEmpty(filters)) {
			for (Iterator<QFilter> it = filters.iterator(); it.hasNext();) {
				QFilter filter = it.next();
				if ("group".equals(filter.getProperty())) {
					it.remove();
				}
			}
		}
		e.setOrderBy("material.number asc,material.name asc,material.modelnum asc");

	}

	public void click(SearchClickEvent searchClickEvent) {
		super.click(searchClickEvent);
	}

	// 从编辑界面返回到列表界面时，回调。
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		refreshBillList();
	}

	// 刷新单据列表，清除已经勾选的记录。
	private void refreshBillList() {
		this.getView().updateView("billlistap");
		BillList billList = this.getControl("billlistap");
		billList.clearSelection();
	}

}
