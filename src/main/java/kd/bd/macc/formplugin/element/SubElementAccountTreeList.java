/*
 * A tree-list plugin shows relations between sub-elements and accounts. The tree holds one root
 * plus a child node for each enabled sub-element reached through the element type of the current
 * cost type, and clicking a node filters the bill list by that sub-element or by all of them. The
 * current cost type lives in the page cache under "costtype": filterContainerInit seeds it from
 * the first combo item, filterContainerSearchClick overwrites it from the custom filter, and
 * getCacheCostType falls back to the first record of CostTypeHelper.getCostTypes. Every change of
 * cost type in those handlers is followed by rebuildTreeNode. The add-relation toolbar item opens
 * an edit form for one sub-element, and closing that form refreshes the list.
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
import kd.bd.macc.common.helper.OrgHelper;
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
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class SubElementAccountTreeList extends StandardTreeListPlugin implements AfterSearchClickListener {
    /**
     * Id of the synthetic root node. nodeClickFilter, treeNodeClick and openEditView compare focus
     * ids against it to tell the root apart from child nodes, whose ids are sub-element primary
     * keys.
     */
    private final static String TREE_ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * Custom tree view handed to the framework in createTreeListView; one instance per plugin
     * instance.
     */
    private SubElementAccountTreeListView treeListView = new SubElementAccountTreeListView();

    @Override
    public void initialize() {
        super.initialize();
        // 添加点击事件侦听，这样界面上toolbar上的按钮被点击，都会触发itemClick事件
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Any F7 field whose name starts with "costtype" is narrowed to the ids from
        // CostTypeHelper.getCostTypeByOrgsRanges("0"), the same source getCostTypeComboItemList
        // uses outside the aca app.
        if (fieldName.startsWith("costtype")) {
            DynamicObject[] costTypes = CostTypeHelper.getCostTypeByOrgsRanges("0");
            Set<Long> costTypeIds = new HashSet<>(10);
            for (DynamicObject costType : costTypes) {
                costTypeIds.add(costType.getLong("id"));
            }
            QFilter filter = new QFilter("id", "in", costTypeIds);
            args.getQfilters().add(filter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // This plugin becomes the container's after-search listener; its click method only
        // delegates to super.
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.addAfterSearchClickListener(this);

    }

    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        super.createTreeListView(e);
        // Swaps in SubElementAccountTreeListView, whose initialize attaches the tree button
        // listeners and fires initTreeToolbar below.
        e.setView(this.treeListView);
    }

    /**
     * 隐藏树操作按钮
     *
     * @param e
     */
    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // The new, edit and delete buttons hidden here are the same ones
        // SubElementAccountTreeListView listens to.
        getView().setVisible(Boolean.FALSE, new String[]{"btnnew", "btnedit", "btndel", "searchap"});
        getView().setVisible(Boolean.FALSE, new String[]{"flexpanel_treebtn"});
    }

    /**
     * 重建树结构
     */
    private void rebuildTreeNode() {
        // Returns quietly if the page has no "treeview" control.
        TreeView tree = this.getView().getControl("treeview");
        if (tree == null) {
            return;
        }
        // All nodes are dropped before the root is re-added, so a rebuild never keeps sub-elements
        // of the previous cost type.
        tree.deleteAllNodes();
        // 树中的全部节点
        TreeNode rootNode = new TreeNode(
            "",
            TREE_ROOT_ID,
            ResManager.loadKDString("\u5168\u90e8", "SubElementAccountTreeList_0", "macc-cad-formplugin", new Object[0]), true);
        tree.addNode(rootNode);
        // 树的全部节点下的子节点
        List<TreeNode> loadChildrenNode = loadChildrenNode();
        // With no children the method returns before focusNode and expand, leaving only the root
        // and no focus set here.
        if (loadChildrenNode == null || loadChildrenNode.isEmpty()) {
            return;
        }
        tree.addNodes(loadChildrenNode);
        // 设置选中focus
        tree.focusNode(rootNode);
        tree.expand(TREE_ROOT_ID);
    }

    /**
     * 树的全部节点下的子节点：当前成本类型下的子要素
     */
    private List<TreeNode> loadChildrenNode() {
        // getCacheCostType may also write the default cost type into the page cache as a side
        // effect.
        String costType = getCacheCostType();
        List<DynamicObject> list = getAllSubElementBy(costType);
        if (list == null || list.isEmpty()) {
            // Returns null rather than an empty list; rebuildTreeNode treats both the same way.
            return null;
        }
        List<TreeNode> nodes = new ArrayList<>(10);
        for (DynamicObject subEle : list) {
            if (subEle == null) {
                continue;
            }
            // Each child id is the sub-element primary key as a string; nodeClickFilter parses it
            // back with Long.valueOf and treeNodeClick checks it against cad_subelement.
            nodes.add(new TreeNode(TREE_ROOT_ID, String.valueOf(subEle.getPkValue()), subEle.getString("name"), false));
        }
        return nodes;
    }

    /**
     * Loads the cad_costtype record, takes its element type, loads the cad_elementdetail rows of
     * that type whose sub-element is enabled, and returns each row's subelement object in load
     * order. Returns null for an empty id, for a cost type that cannot be loaded or has no element
     * type, and when no detail rows match.
     */
    private List<DynamicObject> getAllSubElementBy(String costTypeId) {
        if (StringUtils.isEmpty(costTypeId)) {
            return null;
        }
        DynamicObject costType = BusinessDataServiceHelper.loadSingle(costTypeId, "cad_costtype");
        DynamicObject[] details = null;
        if (costType != null && costType.getDynamicObject("elementtype") != null) {
            QFilter eleTypeFilter = new QFilter("elementtype", QCP.equals, costType.getDynamicObject("elementtype").getPkValue());
            QFilter subelementFilter = new QFilter("subelement.enable", QCP.equals, true);
            details = BusinessDataServiceHelper.load("cad_elementdetail", "id,subelement", new QFilter[]{eleTypeFilter, subelementFilter});
        } else {
            // The tip appears whenever the cost type has no element type or cannot be loaded; both
            // loadChildrenNode and nodeClickFilter reach this branch through the same call.
            this.getView()
                .showTipNotification(ResManager.loadKDString("\u6240\u9009\u6210\u672c\u7c7b\u578b\u4e0b\u7684\u201c\u6210\u672c\u8981\u7d20\u5206\u7c7b\u201d\u4e3a\u7a7a\u3002", "SubElementAccountTreeList_1", "macc-cad-formplugin", new Object[0]));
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

    /**
     * 树节点过滤：选中子要素时按该子要素过滤，否则按当前成本类型下的全部子要素过滤
     */
    @Override
    protected QFilter nodeClickFilter() {
        // The sub-element condition built below is ANDed onto whatever the base class returns, or
        // used alone when that is null.
        QFilter resultFilter = super.nodeClickFilter();
        TreeView treeView = this.getControl("treeview");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        String costTypeId = getCacheCostType();
        // This default condition stays in force when the root is focused but no sub-elements are
        // found for the cost type.
        QFilter filter = new QFilter("subelement", QCP.equals, -1);
        // An empty focus id is treated the same as the root.
        if (StringUtils.isEmpty(focusNodeId) || TREE_ROOT_ID.equals(focusNodeId)) {
            List<DynamicObject> list = getAllSubElementBy(costTypeId);
            if (list != null && !list.isEmpty()) {
                List<Object> ids = new ArrayList<>();
                list.forEach(s -> {
                    if (s != null) {
                        ids.add(s.getPkValue());
                    }
                });
                // Null entries are skipped; for example sub-elements with ids 11, 12 and 13 give
                // subelement in (11, 12, 13).
                filter = new QFilter("subelement", QCP.in, ids);
            }
        } else {
            // A non-root focus id must be numeric, since Long.valueOf throws NumberFormatException
            // otherwise.
            filter = new QFilter("subelement", QCP.equals, Long.valueOf(focusNodeId));
        }
        if (resultFilter == null) {
            resultFilter = filter;
        } else {
            resultFilter = resultFilter.and(filter);
        }
        return resultFilter;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        TreeView treeView = (TreeView) e.getSource();
        Map<String, Object> node = treeView.getTreeState().getFocusNode();
        String nodeId = String.valueOf(node.get("id"));
        if (StringUtils.isEmpty(nodeId) || TREE_ROOT_ID.equals(nodeId)) {
            super.treeNodeClick(e);
            return;
        }
        // The sub-element is checked before delegating. If it was deleted elsewhere, the tip names
        // the node text, the tree is rebuilt from current data and the click is cancelled so no
        // stale filter reaches the list.
        boolean exists = QueryServiceHelper.exists("cad_subelement", nodeId);
        if (!exists) {
            this.getView()
                .showTipNotification(String.format(ResManager.loadKDString("%s\u6570\u636e\u5df2\u4e0d\u5b58\u5728\uff0c\u8bf7\u5237\u65b0\u9875\u9762\u540e\u518d\u64cd\u4f5c\u3002", "SubElementAccountTreeList_7", "bd-macc-formplugin", new Object[0]), node.get("text")));
            rebuildTreeNode();
            e.setCancel(true);
            return;
        }
        super.treeNodeClick(e);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        switch (e.getItemKey()) {
            // Export is cancelled when no list row is selected; other items pass straight through.
            // super.beforeItemClick still runs after a cancel.
            case "bar_export":
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                if (rows.size() < 1) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u9700\u8981\u5bfc\u51fa\u7684\u6570\u636e\u3002", "SubElementAccountTreeList_3", "macc-cad-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            default:
                break;
        }
        super.beforeItemClick(e);
    }

    /**
     * 工具栏，点击事件响应
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "bar_addrel":
                // Adding a relation needs a cost type, either cached or from
                // getDefaultSelectCostType.
                if (StringUtils.isEmpty(getCacheCostType())) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u6ca1\u6709\u53ef\u4f7f\u7528\u7684\u6210\u672c\u7c7b\u578b\u3002", "SubElementAccountTreeList_6", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                // The cached id is a string and is parsed with Long.parseLong; the cost type must
                // be referenced by a cost account of the current accounting orgs.
                boolean costTypeRelationCostAccount = isCostAccountRef(Long.parseLong(getCacheCostType()));
                if (!costTypeRelationCostAccount) {
                    // The queried record supplies only the cost type name for the tip.
                    DynamicObject costType =
                            QueryServiceHelper.queryOne("cad_costtype", "name", new QFilter[] {
                                    new QFilter("id", QCP.equals, Long.parseLong(getCacheCostType())) });
                    this.getView()
                       .showTipNotification(String.format(ResManager.loadKDString("\u4e0d\u5141\u8bb8\u8bbe\u7f6e\uff0c%s \u6210\u672c\u7c7b\u578b\u672a\u88ab\u6210\u672c\u8d26\u7c3f\u5f15\u7528", "SubElementAccountTreeList_4",
                               "macc-cad-formplugin", new Object[0]), costType.getString("name")));
                    return;
                }
                openEditView();
                break;
            case "bar_refresh":
                // Reloads the list and clears its selection.
                refreshBillList();
                break;
            default:
                break;
        }
    }

    /**
     * Loads cal_bd_costaccount ids with the given cost type and a calorg among
     * OrgHelper.getCurrAccountOrg().
     */
    private Boolean isCostAccountRef(Long costType) {
        Set<Long> costAccountIds = new HashSet<>(10);
        QFilter filter = new QFilter("costtype", QCP.equals, costType);
        filter.and(new QFilter("calorg", QCP.in, OrgHelper.getCurrAccountOrg()));
        DynamicObject[] bdCostAccounts = BusinessDataServiceHelper.load("cal_bd_costaccount", "id", new QFilter[] {filter});
        for (DynamicObject bdCostAccount : bdCostAccounts) {
            costAccountIds.add(bdCostAccount.getLong("id"));
        }
        // Only whether the id set is empty matters; the ids themselves are not used.
        return !CadEmptyUtils.isEmpty(costAccountIds);
    }

    private void refreshBillList() {
        // Clearing the selection after the reload means a row picked before the refresh is not
        // reused by openEditView or export.
        this.getView().updateView("billlistap");
        BillList billList = this.getControl("billlistap");
        billList.clearSelection();
    }

    /**
     * 关系维护编辑界面
     */
    private void openEditView() {
        // The sub-element id comes from the focused tree node first, otherwise from the single
        // selected relation row in the list.
        TreeView treeView = this.getControl("treeview");
        TreeView.TreeState treeState = treeView.getTreeState();
        Map<String, Object> focusNode = treeState.getFocusNode();
        // 子要素Id
        Long subElementId = null;
        // A root or missing focus leaves subElementId null. A null id value maps to 0.
        if (focusNode != null && !TREE_ROOT_ID.equals(focusNode.get("id"))) {

            // For example a focus id of "1001" becomes 1001L.
            subElementId = Optional.ofNullable(focusNode.get("id")).map(s -> Long.parseLong(s.toString())).orElse(0L);
        }
        // 树节点没有选择：选择的是全部节点，需要到另一个列表中获取
        if (CadEmptyUtils.isEmpty(subElementId)) {
            BillList billList = this.getControl("billlistap");

            ListSelectedRowCollection rows = billList.getSelectedRows();
            ListSelectedRow row = null;
            // More than one selected row aborts. With no row, subElementId stays empty and the edit
            // form still opens.
            if (!CadEmptyUtils.isEmpty(rows) && rows.size() > 1) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("\u53ea\u80fd\u9009\u62e9\u4e00\u6761\u201c\u79d1\u76ee\u201d\u8fdb\u884c\u5173\u7cfb\u7ef4\u62a4\u3002", "SubElementAccountTreeList_5", "macc-cad-formplugin", new Object[0]));
                return;
            } else if (!CadEmptyUtils.isEmpty(rows)) {
                row = rows.get(0);
            }
            if (row != null && row.getPrimaryKeyValue() != null) {
                // The row key is a cad_subelement_account id; it is checked for existence before
                // being loaded, so a relation deleted elsewhere stops here with a tip.
                boolean isExist = QueryServiceHelper.exists("cad_subelement_account", row.getPrimaryKeyValue());
                if (!isExist) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u6570\u636e\u5df2\u4e0d\u5b58\u5728\uff0c\u8bf7\u5237\u65b0\u9875\u9762\u540e\u518d\u64cd\u4f5c\u3002", "SubElementAccountTreeList_2", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                DynamicObject relation =
                    BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "cad_subelement_account");
                // The edit form receives the relation's sub-element id, not the relation id.
                subElementId = relation.getDynamicObject("subelement").getLong("id");
            }
        }
        // The edit form opens in a new main tab with the cost type id and sub-element id as custom
        // params.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cad_subele_account_edit");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setCustomParam("costtype", this.getCacheCostType());
        // subElementId can be null here when neither a node nor a row supplied one.
        fsp.setCustomParam("subelement", subElementId);
        // The callback targets this plugin class, so closing the form lands in closedCallBack.
        fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "form"));
        getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The list is refreshed on every close, whatever the callback action id is.
        refreshBillList();
    }

    /**
     * 列表中超链接点击事件
     * @param e
     */
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        // The selection is read at click time; with one row or none selected the hyperlink
        // proceeds.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Hyperlink navigation is cancelled when more than one list row is selected.
        if(!CadEmptyUtils.isEmpty(rows) && rows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u80fd\u9009\u62e9\u4e00\u6761\u201c\u79d1\u76ee\u201d\u8fdb\u884c\u5173\u7cfb\u7ef4\u62a4\u3002",
                    "SubElementAccountTreeList_5", "macc-cad-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    /**
     * 成本类型的下拉框只展示当前可用的成本类型
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // In lookup mode the filter columns are left untouched and the tree is not rebuilt here.
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        if (listShowParameter.isLookUp())
            return;
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // Only the first column whose field name starts with "costtype." is handled; the break at
        // the end of the loop stops after it.
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (!fieldName.startsWith("costtype."))
                continue;
            List<ComboItem> comboItems = commonFilterColumn.getComboItems();
            // Existing combo items are cleared before the filtered list replaces them.
            comboItems.clear();
            String appId = getView().getFormShowParameter().getAppId();
            List<ComboItem> costTypes = getCostTypeComboItemList(appId);
            if (costTypes != null && !costTypes.isEmpty()) {
                commonFilterColumn.setComboItems(costTypes);
                // The first item becomes both the column default and the cached cost type, so
                // getCacheCostType returns it without falling back.
                ComboItem item = costTypes.get(0);
                commonFilterColumn.setDefaultValue(item.getValue());
                getPageCache().put("costtype", item.getValue());
            } else {
                getView()
                    .showTipNotification(ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u6ca1\u6709\u53ef\u4f7f\u7528\u7684\u6210\u672c\u7c7b\u578b\u3002", "SubElementAccountTreeList_6", "macc-cad-formplugin", new Object[0]));
            }
            // aca应用下隐藏过滤面板
            if ("aca".equals(appId)) {
                getView().setVisible(false, new String[] {"filtergridview"});
            }
            // The tree is rebuilt even with no cost types; getCacheCostType then falls back to
            // getDefaultSelectCostType.
            rebuildTreeNode();
            // Ends the loop after the first cost type column.
            break;
        }
    }

    /**
     * 获取成本类别下拉框List，过滤掉成本专项
     * @param appId
     * @return
     */
    protected List<ComboItem> getCostTypeComboItemList(String appId) {
        // In the aca app the list holds only the ACA cost type. Otherwise it holds every org-range
        // cost type except ACA, and an item is skipped when contains reports it already present.
        List<ComboItem> costTypeItems = new ArrayList<>();
        if ("aca".equals(appId)) {
            DynamicObject costType = CostTypeHelper.getCostTypesById(CommonConstant.ACA_COST_TYPE_ID);
            ComboItem item = makeComboItem(costType);
            costTypeItems.add(item);
        } else {
            DynamicObject[] costTypes = CostTypeHelper.getCostTypeByOrgsRanges("0");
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

    /**
     * Caption is the cost type name and value its id as a string; that value later goes into the
     * page cache and Long.parseLong.
     */
    private ComboItem makeComboItem(DynamicObject costType) {
        ComboItem item = new ComboItem();
        item.setCaption(new LocaleString(costType.getString("name")));
        item.setValue(costType.getString("id"));
        return item;
    }

    /**
     * Page-cache read with a lazy default. With an empty cache and getCostTypes returning ids 5
     * and 7, it caches and returns "5". It returns null without caching when neither source has a
     * value.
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

    /**
     * Takes the first record of getCostTypes, which unlike the combo list does not exclude the ACA
     * cost type.
     */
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
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // Only the first custom filter entry and its first "Value" are read, taken as the cost
        // type id, cached, and used to rebuild the tree. Other filter changes leave the cache
        // alone.
        if (filterValues.get("customfilter") != null) {
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            if (customfilter.isEmpty())
                return;
            Map<String, List<Object>> map = customfilter.get(0);
            List<Object> vals = map.get("Value");
            if (vals == null || vals.isEmpty())
                return;
            getPageCache().put("costtype", String.valueOf(vals.get(0)));
            rebuildTreeNode();
        }
    }

    /**
     * 清除分组过滤条件，并按编码、名称排序
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Every top-level QFilter on the "group" property is removed in place through the
        // iterator.
        List<QFilter> filters = e.getQFilters();
        if(!CadEmptyUtils.isEmpty(filters)) {
            Iterator<QFilter> it = filters.iterator();
            while(it.hasNext()) {
                QFilter filter = it.next();
                if("group".equals(filter.getProperty())) {
                    it.remove();
                }
            }
        }
        // The base setFilter is not called, so filter edits and ordering here are the only ones
        // this hook applies.
        e.setOrderBy("number asc,name asc");
    }

    @Override
    public void click(SearchClickEvent searchClickEvent) {
        // Only delegates to the base handler.
        super.click(searchClickEvent);
    }
}
