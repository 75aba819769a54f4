/*
 * Shows relation rows for the list against a tree of subelements, scoped to a cost type id kept in
 * the page cache under "costtype". The cost type is set when the filter container initializes
 * (first allowed cost type) or when a search supplies a custom filter value. Each change rebuilds
 * the tree from the element details of that cost type's element type whose subelement has type
 * "002" and is enabled. Clicking a node narrows the list to that subelement, and clicking the root
 * narrows it to all subelements of the cost type. Toolbar items open a relation edit form, and the
 * list refreshes when that form closes.
 */
package kd.bd.macc.formplugin.element;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class SubElementEntryTreeList extends StandardTreeListPlugin implements AfterSearchClickListener {

	/**
	 * Fixed id of the synthetic "all" root node; nodeClickFilter, treeNodeClick and openEditView
	 * compare focus ids against it to tell the root apart from a subelement node.
	 */
	private static final String TREE_ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

	/**
	 * Handed to the framework in createTreeListView; its tree model is built on cad_subelement.
	 */
	private SubElementEntryTreeListView treeListView = new SubElementEntryTreeListView();

	public void initialize() {
		super.initialize();
		addItemClickListeners("advcontoolbarap");
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		FilterContainer fc = getControl("filtercontainerap");
		fc.addAfterSearchClickListener(this);
	}

	public void createTreeListView(CreateTreeListViewEvent e) {
		super.createTreeListView(e);
		e.setView(treeListView);
	}

	@Override
	public void initTreeToolbar(EventObject e) {
		super.initTreeToolbar(e);
		// Hides the standard tree add, edit, delete and search controls, so the tree changes only
		// through rebuildTreeNode.
		this.getView().setVisible(Boolean.FALSE, new String[] { "btnnew", "btnedit", "btndel", "searchap" });
		this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanel_treebtn" });
	}

	/**
	 * Clears the tree and adds the root, then the subelement children for the cached cost type;
	 * with no children the root is left alone, unfocused and unexpanded.
	 */
	private void rebuildTreeNode() {
		TreeView tree = this.getView().getControl("treeview");
		if (tree == null) {
			return;
		}
		tree.deleteAllNodes();
		TreeNode rootNode = new TreeNode("", TREE_ROOT_ID,
				ResManager.loadKDString("全部", "SubElementEntryTreeList_0", "macc-cad-formplugin", new Object[0]), true);
		tree.addNode(rootNode);
		List<TreeNode> loadChildrenNode = loadChildrenNode();
		if (loadChildrenNode == null || loadChildrenNode.isEmpty()) {
			return;
		}
		tree.addNodes(loadChildrenNode);
		tree.focusNode(rootNode);
		tree.expand(TREE_ROOT_ID);
	}

	/**
	 * Returns null, not an empty list, when the cost type yields nothing; null subelement
	 * references are skipped, and each child uses the root as parent and the subelement pk as its
	 * id.
	 */
	private List<TreeNode> loadChildrenNode() {
		String costType = getCacheCostType();
		List<DynamicObject> list = getAllSubElementBy(costType);
		if (list == null || list.isEmpty()) {
			return null;
		}
		List<TreeNode> nodes = new ArrayList<>(10);
		for (DynamicObject subEle : list) {
			if (subEle == null) {
				continue;
			}
			nodes.add(new TreeNode(TREE_ROOT_ID, String.valueOf(subEle.getPkValue()), subEle.getString("name"), false));
		}
		return nodes;
	}

	/**
	 * Returns the subelement reference of each matching element detail, in load order and with
	 * duplicates kept. Returns null for an empty id or when no details match; a missing cost type
	 * or element type also shows a tip.
	 */
	private List<DynamicObject> getAllSubElementBy(String costTypeId) {
		if (StringUtils.isEmpty(costTypeId)) {
			return null;
		}
		DynamicObject costType = BusinessDataServiceHelper.loadSingle(costTypeId, "cad_costtype");
		DynamicObject[] details = null;
		if (costType != null && costType.getDynamicObject("elementtype") != null) {
			QFilter eleTypeFilter = new QFilter("elementtype", "=",
					costType.getDynamicObject("elementtype").getPkValue());
			QFilter subelementFilter = new QFilter("subelement.type", "=", "002");
			subelementFilter.and("subelement.enable", "=", Boolean.TRUE);
			details = BusinessDataServiceHelper.load("cad_elementdetail", "id,subelement",
					new QFilter[] { eleTypeFilter, subelementFilter });
		} else {
			getView().showTipNotification(ResManager.loadKDString("所选成本类型下的“成本要素分类”为空。",
					"SubElementEntryTreeList_1", "macc-cad-formplugin", new Object[0]));
		}

		if (details == null || details.length == 0) {
			return null;
		}
		List<DynamicObject> list = new ArrayList<>(details.length);
		for (DynamicObject detail : details) {
			// A detail with no subelement adds null here; both callers skip null entries.
			list.add(detail.getDynamicObject("subelement"));
		}
		return list;
	}

	@Override
	protected QFilter nodeClickFilter() {
		QFilter resultFilter = super.nodeClickFilter();
		TreeView treeView = getControl("treeview");
		TreeView.TreeState treeState = treeView.getTreeState();
		String focusNodeId = treeState.getFocusNodeId();
		String costTypeId = getCacheCostType();
		// Used when no node is focused and the cost type gives no subelements, so the list is not
		// left filtered only by the base filter.
		QFilter filter = new QFilter("subelement", "=", -1);
		// Long.valueOf assumes node ids are numeric pks, as loadChildrenNode creates them; the
		// root or an empty focus widens to every subelement of the cached cost type.
		if (!StringUtils.isEmpty(focusNodeId) && !TREE_ROOT_ID.equals(focusNodeId)) {
			filter = new QFilter("subelement", "=", Long.valueOf(focusNodeId));
		} else {
			List<DynamicObject> list = getAllSubElementBy(costTypeId);
			if (list != null && !list.isEmpty()) {
				List<Object> ids = new ArrayList<>();
				list.forEach(s -> {
					if (s != null) {
						ids.add(s.getPkValue());
					}
				});
				filter = new QFilter("subelement", "in", ids);
			}
		}
		// ANDed with the framework's own node filter when one exists.
		if (resultFilter == null) {
			resultFilter = filter;
		} else {
			resultFilter = resultFilter.and(filter);
		}
		return resultFilter;
	}

	/**
	 * Before passing a subelement click on, checks the record still exists in cad_subelement. If
	 * it does not, shows a tip prefixed with the node text, rebuilds the tree from current data
	 * and cancels the click. The root and empty ids are passed on without a check.
	 */
	public void treeNodeClick(TreeNodeEvent e) {
		TreeView treeView = (TreeView) e.getSource();
		Map<String, Object> node = treeView.getTreeState().getFocusNode();
		String nodeId = String.valueOf(node.get("id"));
		if (StringUtils.isEmpty(nodeId) || TREE_ROOT_ID.equals(nodeId)) {
			super.treeNodeClick(e);
		} else {
			boolean exists = QueryServiceHelper.exists("cad_subelement", nodeId);
			if (exists) {
				super.treeNodeClick(e);
			} else {
				getView().showTipNotification(String.valueOf(node.get("text"))
						+ ResManager.loadKDString(ResManager.loadKDString("数据已不存在，请刷新页面后再操作。",
								"SubElementEntryTreeList_2", "bd-macc-formplugin", new Object[0]),
								"SubElementEntryTreeListPlugin_4", "macc-cad-formplugin", new Object[0]));
				rebuildTreeNode();
				e.setCancel(true);
			}
		}
	}

	/**
	 * Export is cancelled when no list row is selected; super is still called afterwards, with the
	 * cancel flag already set.
	 */
	public void beforeItemClick(BeforeItemClickEvent e) {
		switch (e.getItemKey()) {
		case "bar_export":
			BillList billList = getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();
			if (rows.size() < 1) {
				getView().showTipNotification(ResManager.loadKDString("请先选择需要导出的数据。",
						"SubElementEntryTreeList_3", "macc-cad-formplugin", new Object[0]));
				e.setCancel(true);
			}
			break;
		}
		super.beforeItemClick(e);
	}

	/**
	 * super runs first; only bar_addrel and bar_refresh get extra handling here.
	 */
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
		case "bar_addrel":
			openEditView();
			break;
		case "bar_refresh":
			refreshBillList();
			break;
		}
	}

	private void refreshBillList() {
		// Clearing the selection after the reload keeps old rows from feeding openEditView or
		// export.
		this.getView().updateView("billlistap");
		BillList billList = getControl("billlistap");
		billList.clearSelection();
	}

	/**
	 * Picks the subelement to preselect: the focused non-root node, otherwise the subelement of
	 * the single selected relation row. With more than one row it shows a tip and stops; with none
	 * the id stays null. The form opens in a new main tab with the cost type and subelement, and
	 * its close callback refreshes the list.
	 */
	private void openEditView() {
		TreeView treeView = getControl("treeview");
		TreeView.TreeState treeState = treeView.getTreeState();
		// 选中的要素id
		Map<String, Object> focusNode = treeState.getFocusNode();
		Long subElementId = null;
		if (focusNode != null && !TREE_ROOT_ID.equals(focusNode.get("id"))) {
			// A focused node whose id is missing yields 0L.
			subElementId = Optional.ofNullable(focusNode.get("id")).map(s -> Long.parseLong(s.toString())).orElse(0L);
		}
		// 未选中要素时，取选中的费用项目所关联的要素
		if (CadEmptyUtils.isEmpty(subElementId)) {
			BillList billList = getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();
			ListSelectedRow row = null;
			if (!CadEmptyUtils.isEmpty(rows) && rows.size() > 1) {
				getView().showTipNotification(ResManager.loadKDString("只能选择一条“费用项目”进行关系维护。",
						"SubElementEntryTreeList_4", "macc-cad-formplugin", new Object[0]));
				return;
			}
			if (!CadEmptyUtils.isEmpty(rows)) {
				row = rows.get(0);
			}
			if (row != null && row.getPrimaryKeyValue() != null) {
				// Checked before loadSingle so a row deleted elsewhere gives a tip instead of a
				// failed load.
				boolean isExist = QueryServiceHelper.exists("cad_subelemententry", row.getPrimaryKeyValue());
				if (!isExist) {
					getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面后再操作。",
							"SubElementEntryTreeList_2", "macc-cad-formplugin", new Object[0]));
					return;
				}
				DynamicObject relation = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
						"cad_subelemententry");
				subElementId = relation.getDynamicObject("subelement").getLong("id");
			}
		}
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("cad_subelemententry_edit");
		fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		fsp.setCustomParam("costtype", getCacheCostType());
		fsp.setCustomParam("subelement", subElementId);
		fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "form"));
		getView().showForm(fsp);
	}

	/**
	 * Refreshes after any child form closes, without checking the action id.
	 */
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		refreshBillList();
	}

	/**
	 * Only multi-selection is blocked; with one or no row selected the framework opens the link.
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs e) {
		BillList billList = getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		// More than one selected row cancels the hyperlink open.
		if (!CadEmptyUtils.isEmpty(rows) && rows.size() > 1) {
			getView().showTipNotification(ResManager.loadKDString("只能选择一条“费用项目”进行关系维护。",
					"SubElementEntryTreeList_4", "macc-cad-formplugin", new Object[0]));
			e.setCancel(true);
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (listShowParameter.isLookUp()) {
			return;
		}
		for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			if (!fieldName.startsWith("costtype.")) {
				continue;
			}
			List<ComboItem> comboItems = commonFilterColumn.getComboItems();
			comboItems.clear();
			String appId = this.getView().getFormShowParameter().getAppId();
			List<ComboItem> costTypes = getCostTypeComboItemList(appId);
			if (costTypes != null && !costTypes.isEmpty()) {
				commonFilterColumn.setComboItems(costTypes);
				ComboItem item = costTypes.get(0);
				commonFilterColumn.setDefaultValue(item.getValue());
				this.getPageCache().put("costtype", item.getValue());
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("当前用户没有可使用的成本类型。",
						"SubElementEntryTreeList_5", "macc-cad-formplugin", new Object[0]));
			}

			// For app "aca" the list offers just one fixed cost type, and the filter grid is
			// hidden.
			if ("aca".equals(appId)) {
				this.getView().setVisible(false, new String[] { "filtergridview" });
			}
			rebuildTreeNode();
			break;
		}
	}

	/**
	 * For "aca", one item for CommonConstant.ACA_COST_TYPE_ID; otherwise every cost type from
	 * getCostTypesBy(null) except that id, skipping items contains() reports as already present.
	 * Returns an empty list when none load.
	 */
	protected List<ComboItem> getCostTypeComboItemList(String appId) {
		List<ComboItem> costTypeItems = new ArrayList<>();
		if ("aca".equals(appId)) {
			DynamicObject costType = CostTypeHelper.getCostTypesById(CommonConstant.ACA_COST_TYPE_ID);
			ComboItem item = makeComboItem(costType);
			costTypeItems.add(item);
		} else {
			DynamicObject[] costTypes = CostTypeHelper.getCostTypesBy(null);
			if (costTypes == null || costTypes.length == 0) {
				return costTypeItems;
			}
			for (DynamicObject costType : costTypes) {
				ComboItem item = makeComboItem(costType);
				if (!costTypeItems.contains(item) && costType.getLong("id") != CommonConstant.ACA_COST_TYPE_ID) {
					costTypeItems.add(item);
				}
			}
		}
		return costTypeItems;
	}

	private ComboItem makeComboItem(DynamicObject costType) {
		ComboItem item = new ComboItem();
		item.setCaption(new LocaleString(costType.getString("name")));
		item.setValue(costType.getString("id"));
		return item;
	}

	/**
	 * On a cache miss, falls back to the first cost type from CostTypeHelper.getCostTypes() and
	 * caches it, so later calls agree; returns null when there are none.
	 */
	private String getCacheCostType() {
		String id = this.getPageCache().get("costtype");
		if (StringUtils.isEmpty(id)) {
			id = getDefaultSelectCostType();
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

	/**
	 * Takes the first value of the first "customfilter" entry as the new cost type, caches it as a
	 * string and rebuilds the tree. A missing or empty entry leaves both the cache and the tree
	 * unchanged.
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		if (filterValues.get("customfilter") != null) {
			List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
			if (customfilter.isEmpty()) {
				return;
			}
			Map<String, List<Object>> map = customfilter.get(0);
			List<Object> vals = map.get("Value");
			if (vals == null || vals.isEmpty()) {
				return;
			}
			this.getPageCache().put("costtype", String.valueOf(vals.get(0)));
			rebuildTreeNode();
		}
	}

	/**
	 * Removal goes through the iterator so the list can change while it is walked. Ordering by
	 * number then name is set on every call, even when there are no filters.
	 */
	public void setFilter(SetFilterEvent e) {
		// 移除分组过滤条件
		List<QFilter> filters = e.getQFilters();
		if (!CadEmptyUtils.isEmpty(filters)) {
			for (Iterator<QFilter> it = filters.iterator(); it.hasNext();) {
				QFilter filter = it.next();
				if ("group".equals(filter.getProperty())) {
					it.remove();
				}
			}
		}
		e.setOrderBy("number asc,name asc");
	}

	/**
	 * Only delegates to the base search handling.
	 */
	public void click(SearchClickEvent searchClickEvent) {
		super.click(searchClickEvent);
	}
}
