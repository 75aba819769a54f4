/*
 * Drives the cost-element list page: a tree shows every cad_element under a fixed root node, and
 * the bill list shows cost sub-elements filtered by the focused element. refreshNode fills the
 * tree, and nodeClickFilter narrows the list through the sub-elements linked in cad_elementdetail.
 * Most handlers read the tree's focused node as shared state: it blocks adding under the root,
 * chooses the custom parameters passed to the modal bill form, and decides whether a column is
 * hidden. Disabling is refused when a selected sub-element is marked as default value.
 */
package kd.bd.macc.formplugin.element;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 *
 * 成本要素列表树插件
 *
 */
public class ElementTreeListPlugin extends StandardTreeListPlugin implements AfterSearchClickListener {

    /**
     * Id of the tree's root node. Handlers compare the focused id with it to tell "no specific
     * element" apart from a real element id.
     */
    private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    protected static final String BARITEM_ASSIGNPERM = "baritem_assignperm";
    protected static final String BARITEM_COPYPERM = "btn_copyperm";
    protected static final String BARITEM_BATCHGROUP = "btn_batchgroup";
    protected static final String BARITEM_SHARE = "tbn_share";

    /**
     * A single view instance per plugin, handed to the framework in createTreeListView so the list
     * uses it instead of the default tree view.
     */
    private ElementTreeListView treeListView = new ElementTreeListView();

    /**
     * 设置自定义TreeListView
     */
    @Override
    public void createTreeListView(CreateTreeListViewEvent args) {
        super.createTreeListView(args);
        args.setView(treeListView);
    }

    /**
     * 初始化定位到root节点
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeView tree = this.getView().getControl("treeview");
        if (tree != null) {
            // On a new page the root is focused with its localized text, so nodeClickFilter starts
            // from the root case.
            tree.focusNode(new TreeNode("", ID_ROOTNODE,
                ResManager.loadKDString("全部", "ElementTreeListPlugin_0", "bos-permission-formplugin", new Object[0]), true));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer fc = this.getControl("filtercontainerap");
        // Registers this plugin for the filter container's after-search clicks, which arrive at
        // click(SearchClickEvent).
        fc.addAfterSearchClickListener(this);
    }

    /**
     * 设置部分按钮的可见属性
     */
    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        this.getView().setVisible(Boolean.TRUE, "btnnew", "btnedit", "btndel", "searchap");
    }

    @Override
    public void treeToolbarClick(EventObject eo) {
        super.treeToolbarClick(eo);
        TreeView treeView = this.getControl("treeview");
        TreeView.TreeState treeState = treeView.getTreeState();
        Map<String, Object> focusNode = treeState.getFocusNode();
        if (focusNode != null && !ID_ROOTNODE.equals(focusNode.get("id"))) {
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeNode root = this.getTreeModel().getRoot();
        // Every element becomes a child of the current root, whichever node triggered the refresh.
        List<TreeNode> elementNodes = loadElementNodes(root.getId());
        e.setChildNodes(elementNodes);
        TreeView treeView = this.getControl("treeview");
        if (treeView != null) {
            TreeView.TreeState treeState = treeView.getTreeState();
            Map<String, Object> focusNode = treeState.getFocusNode();
            // If the focused element no longer exists after the refresh, focus falls back to the
            // root, so later handlers do not parse or load a missing id.
            if (focusNode != null && !ID_ROOTNODE.equals(focusNode.get("id"))) {
                // 刷新后选中的要素不存在则定位到根节点
                boolean isExists = QueryServiceHelper.exists("cad_element", focusNode.get("id"));
                if (!isExists) {
                    treeView.focusNode(new TreeNode("", ID_ROOTNODE,
                        ResManager.loadKDString("全部", "ElementTreeListPlugin_0", "bos-permission-formplugin", new Object[0]), true));
                }
            }
        }
    }

    private List<TreeNode> loadElementNodes(String currNodeId) {
        // Parents are matched only among the queried nodes. Every node carries the root's id as
        // its parent, so none is nested unless the root id equals an element id. The flat list is
        // returned either way.
        Map<String, TreeNode> allNodes = new HashMap<String, TreeNode>(16);
        List<TreeNode> nodes = queryElementNodes(currNodeId);
        for (TreeNode node : nodes) {
            allNodes.put(node.getId(), node);
        }

        for (TreeNode node : allNodes.values()) {
            TreeNode parentNode = allNodes.get(node.getParentid());
            if (parentNode != null) {
                parentNode.addChild(node);
            }
        }
        return nodes;
    }

    private List<TreeNode> queryElementNodes(String currNodeId) {
        List<TreeNode> elementNodes = new ArrayList<>();

        // The empty filter array loads all elements, ordered by number ascending, so sibling order
        // in the tree follows the element number.
        DynamicObjectCollection eles =
            QueryServiceHelper.query("cad_element", "id,number,name", new QFilter[] {}, "number asc");
        for (DynamicObject ele : eles) {
            TreeNode node = new TreeNode();
            node.setText(ele.getString("name"));
            node.setParentid(currNodeId);
            node.setId(ele.getString("id"));
            elementNodes.add(node);
        }
        return elementNodes;
    }

    /**
     * 根据选中的要素节点，按要素明细关联的子要素对列表数据进行过滤
     *
     * @return 过滤条件内容
     */
    @Override
    protected QFilter nodeClickFilter() {
        QFilter resultFilter = super.nodeClickFilter();
        TreeView treeView = this.getControl("treeview");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        // With no focus, or with the root focused, the method returns null rather than the base
        // filter from super.
        if (!StringUtils.isEmpty(focusNodeId) && !ID_ROOTNODE.equals(focusNodeId)) {

            // Used when the focused element has no detail rows: the list is then limited to rows
            // whose type equals -1.
            QFilter groupFilter = new QFilter("type", "=", "-1");

            DynamicObjectCollection details = QueryServiceHelper.query("cad_elementdetail", "subelement",
                new QFilter[] {new QFilter("element", "=", Long.parseLong(focusNodeId))});
            if (details == null || details.isEmpty()) {

                return addFilter(resultFilter, groupFilter);
            }

            List<Object> subIds = new ArrayList<>();
            details.forEach(s -> {
                subIds.add(s.get("subelement"));
            });

            if (Utils.isListNotEmpty(subIds)) {
                // For example, element 100 with detail rows linking sub-elements 7 and 9 yields id
                // in (7, 9), which is then and-ed with the base filter.
                groupFilter = new QFilter("id", "in", subIds);
            }
            return addFilter(resultFilter, groupFilter);
        }
        return null;
    }

    private QFilter addFilter(QFilter resultFilter, QFilter groupFilter) {
        // A null base filter yields the group filter alone; otherwise the two filters are joined
        // with AND.
        if (resultFilter == null) {
            resultFilter = groupFilter;
        } else {
            resultFilter = resultFilter.and(groupFilter);
        }
        return resultFilter;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // 禁用校验勾选了默认值
        if ("disable".equals(operate.getOperateKey())) {
            ListView view = (ListView)this.getView();
            ListSelectedRowCollection selectedRows = view.getSelectedRows();
            // With no rows selected, the disable proceeds without any check.
            if (null == selectedRows || selectedRows.size() == 0) {
                return;
            }
            Object[] pkValues = selectedRows.getPrimaryKeyValues();
            // All selected sub-elements are read in one query. The first one marked as default
            // value cancels the whole disable and is named in the tip by number and name.
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("cad_subelement",
                "id,number,name,defaultvalue", new QFilter[] {new QFilter("id", "in", pkValues)});
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                if (dynamicObject.getBoolean("defaultvalue")) {
                    args.setCancel(true);
                    String tip = String.format(
                        ResManager.loadKDString("禁用失败。成本子要素“%1$s/%2$s”勾选了：默认值，请切换默认值，再进行禁用。",
                            "ElementTreeListPlugin_2", "bd-macc-formplugin", new Object[0]),
                        dynamicObject.getString("number"), dynamicObject.getString("name"));
                    this.getView().showTipNotification(tip);
                    return;
                }
            }
        }
    }

    public void click(SearchClickEvent event) {

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        // 先获取用户选中节点
        TreeView treeView = this.getControl("treeview");
        TreeView.TreeState treeState = treeView.getTreeState();
        Map<String, Object> focusNode = treeState.getFocusNode();

        String itemKey = e.getItemKey();

        // 选中节点为根节点，则不允许新增
        if (focusNode != null && ID_ROOTNODE.equals(focusNode.get("id")) && "tblnew".equals(itemKey)) {
            e.setCancel(true);
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择具体成本要素值。", "ElementTreeListPlugin_1", "bd-macc-formplugin", new Object[0]));
            return;
        }

    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String itemKey = e.getItemKey();
        switch (itemKey) {
            case "tblrefresh":
                BillList billList = this.getControl("billlistap");
                // The selection is cleared before the refresh, so rows that disappear after
                // reloading stay unselected.
                billList.clearSelection();
                billList.refreshData();// 刷新列表
                break;
            case "bar_delete":
                break;
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter bsp = (BillShowParameter)e.getParameter();

        Map<String, Object> focusNode = getTreeData();

        Long elementId = null;
        if (focusNode != null && !ID_ROOTNODE.equals(focusNode.get("id"))) {
            // A non-root focus gives the element id, and a null id in the node map becomes 0. When
            // the root is focused, elementId stays null and no element parameters are set.
            elementId = Optional.ofNullable(focusNode.get("id")).map(s -> Long.parseLong(s.toString())).orElse(0L);
        }

        if (elementId != null) {
            DynamicObject ele = BusinessDataServiceHelper.loadSingle(elementId, "cad_element");
            String type = ele.getString("type");
            // Passes the element's id, the primary key of its element type and its type to the
            // bill form as custom parameters.
            Object elementtype = ele.getDynamicObject("elementtype").getPkValue();
            bsp.setCustomParam("element", elementId);
            bsp.setCustomParam("elementtype", elementtype);
            bsp.setCustomParam("type", type);
        }

        BillList billList = this.getControl("billlistap");
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();
        // When a list row is current, the form also receives subId.
        if (row != null) {
            bsp.setCustomParam("subId", row.getPrimaryKeyValue());
            // The check is against an empty string, so a missing type parameter (null, root
            // focused) also leads to loading the sub-element. Its own type then replaces the type
            // parameter.
            if (!"".equals(bsp.getCustomParam("type"))) {
                DynamicObject subEle = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "cad_subelement");
                String type = subEle.getString("type");
                bsp.setCustomParam("type", type);
            }
        }

        // The bill form always opens as a modal dialog.
        bsp.getOpenStyle().setShowType(ShowType.Modal);
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        Map<String, Object> focusNode = getTreeData();
        Long elementId = null;
        String type = "";
        if (focusNode != null && !ID_ROOTNODE.equals(focusNode.get("id"))) {
            elementId = Optional.ofNullable(focusNode.get("id")).map(s -> Long.parseLong(s.toString())).orElse(0L);
        }
        if (elementId != null) {
            DynamicObject ele = QueryServiceHelper.queryOne("cad_element", "type",
                new QFilter[] {new QFilter("id", "=", elementId)});
            // A focused element that no longer exists leaves type empty, the same as the root
            // case.
            type = ele == null ? "" : ele.getString("type");
        }

        // The supmaterielcount column is hidden only for a non-empty type other than 002. The
        // root, a missing element, or type 002 leave all columns visible.
        if (!"".equals(type) && !type.equals("002")) {
            List<IListColumn> listColumns = args.getListColumns();
            for (IListColumn column : listColumns) {
                if (column.toString().equals("supmaterielcount")) {
                    column.setVisible(0);
                }
            }
        }
    }

    /**
     * Returns null when the page has no tree control. Callers treat that like having no focused
     * node.
     */
    private Map<String, Object> getTreeData() {
        TreeView treeView = this.getControl("treeview");
        if (treeView == null) {
            return null;
        }
        TreeView.TreeState treeState = treeView.getTreeState();
        return treeState.getFocusNode();
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        SearchClickEvent evt = args.getSearchClickEvent();
        Map<String, List<Map<String, List<Object>>>> filterValues = evt.getFilterValues();
        if (filterValues.containsKey("customfilter")) {

        }
    }

}
