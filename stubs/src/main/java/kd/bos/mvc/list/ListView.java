// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.FormView;
import host.Schema;
import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * An open list: its rows, filter panel, columns and, for a tree plug-in, its tree. Opening fires
 * initialize, registerListener, the tree's start, filterContainerInit, beforeCreateListColumns,
 * afterCreateNewData, then reads the rows through setFilter and the tree's node filter.
 */
public class ListView extends FormView implements IListView {
    private final ListShowParameter listParameter;
    private final ListViewPluginProxy listProxy;
    private Map<String, List<Object>> filterValues = new LinkedHashMap<>();
    private BeforeCreateListColumnsArgs columns;
    private AbstractTreeListView treeListView;

    public ListView(ListShowParameter parameter) {
        super(parameter, parameter.getBillFormId(), new ListViewPluginProxy());
        this.listParameter = parameter;
        this.listProxy = (ListViewPluginProxy) proxy;
    }

    @Override
    protected void start() {
        addPlugins("listPlugins");
        proxy.fire(AbstractFormPlugin::initialize);
        proxy.fire(p -> p.registerListener(new EventObject(this)));
        CreateTreeListViewEvent create = new CreateTreeListViewEvent(this);
        listEvent(p -> {
            if (p instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) p).createTreeListView(create);
            }
        });
        treeListView = create.getView();
        if (treeListView != null) {
            treeListView.initialize(this, getControl("treeview"));
            refreshRoot();
        }
        FilterContainer container = getControl("filtercontainerap");
        Schema.list(number, "listFilters").forEach(f -> container.getColumns().add(new CommonFilterColumn(f)));
        FilterContainerInitArgs init = new FilterContainerInitArgs(new FilterContainerInitEvent(container.getColumns()));
        listEvent(p -> p.filterContainerInit(init));
        for (FilterColumn column : container.getColumns()) {
            String value = ((CommonFilterColumn) column).getDefaultValue();
            if (value != null) {
                filterValues.put(column.getFieldName(), new ArrayList<>(java.util.Collections.singletonList(value)));
            }
        }
        createColumns();
        proxy.fire(p -> p.afterCreateNewData(new EventObject(this)));
        billList().select(listParameter.getSelectedRows());
        loadRows();
    }

    private void listEvent(java.util.function.Consumer<AbstractListPlugin> event) {
        proxy.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    private void refreshRoot() {
        TreeNode root = treeListView.getRoot();
        if (root != null) {
            treeListView.refreshTreeNode(root.getId(), false);
        }
    }

    private void createColumns() {
        List<IListColumn> list = new ArrayList<>();
        Schema.list(number, "listColumns").forEach(key -> list.add(new ListColumn(key)));
        columns = new BeforeCreateListColumnsArgs(list);
        listEvent(p -> p.beforeCreateListColumns(columns));
    }

    /** Reads the rows again: the parameter's filters, the filter panel's values, setFilter, the node filter. */
    public void loadRows() {
        List<QFilter> filters = new ArrayList<>(listParameter.getListFilterParameter().getQFilters());
        filterValues.forEach((field, values) -> {
            String head = field.split("\\.")[0];
            if (!values.isEmpty() && Schema.type(number).getProperty(head) != null) {
                filters.add(new QFilter(field.contains(".") ? head + ".id" : field, "in", values));
            }
        });
        SetFilterEvent e = new SetFilterEvent(filters);
        listEvent(p -> p.setFilter(e));
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        if (treeListView != null) {
            all.add(listProxy.getNodeClickFilter());
        }
        List<Object> ids = new ArrayList<>();
        Store.select(number, all.toArray(new QFilter[0]), e.getOrderBy()).forEach(row -> ids.add(row.getPkValue()));
        billList().setRows(ids);
    }

    /** Columns and rows anew; the selection is dropped. */
    private void refresh() {
        billList().clearSelection();
        createColumns();
        loadRows();
    }

    private BillList billList() {
        return getControl("billlistap");
    }

    /** The columns the plug-ins left, for the console and tests. */
    public List<IListColumn> columns() {
        return columns.getListColumns();
    }

    // ---- IListView

    public ListSelectedRowCollection getSelectedRows() {
        return billList().getSelectedRows();
    }

    public IListModel getListModel() {
        return () -> Schema.type(number);
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(getSelectedRows());
        return rows;
    }

    @Override
    protected OperationResult doOperation(String key, ListSelectedRowCollection rows) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        for (ListSelectedRow row : rows) {
            DynamicObject data = Store.find(number, row.getPrimaryKeyValue());
            if (data == null) {
                continue;
            }
            switch (key) {
                case "delete":
                    Store.delete(number, new QFilter("id", "=", data.getPkValue()).toArray());
                    break;
                case "disable":
                case "enable":
                    data.set("enable", "enable".equals(key) ? "1" : "0");
                    Store.save(data);
                    break;
                case "submit":
                case "audit":
                case "unaudit":
                    OperationServiceHelper.executeOperate(key, number, new Object[] {data.getPkValue()}, null);
                    break;
                default:
                    continue;
            }
            result.getSuccessPkIds().add(data.getPkValue());
        }
        if ("new".equals(key)) {
            showBill(null);
        } else if ("refresh".equals(key) && treeListView != null) {
            refreshRoot();
        }
        refresh();
        return result;
    }

    @Override
    public void updateView(String key) {
        if ("billlistap".equals(key)) {
            loadRows();
        }
    }

    // ---- what a user does

    public void select(Object... ids) {
        synchronized (LOCK) {
            billList().select(ids);
        }
    }

    /** treeNodeClick, then the rows again unless a plug-in cancels it. */
    public void node(String nodeId) {
        synchronized (LOCK) {
            TreeView tree = getControl("treeview");
            TreeNode node = tree.find(nodeId);
            if (node == null) {
                throw new IllegalArgumentException("no tree node " + nodeId);
            }
            tree.focusNode(node);
            TreeNodeEvent e = new TreeNodeEvent(tree);
            listProxy.fireTreeNodeClick(e);
            if (!e.isCancel()) {
                refresh();
            }
        }
    }

    /** A search on the filter panel with these values (field to value, "" for none). */
    public void search(Map<String, String> values) {
        synchronized (LOCK) {
            Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
            List<Map<String, List<Object>>> custom = new ArrayList<>();
            this.filterValues = new LinkedHashMap<>();
            values.forEach((field, value) -> {
                List<Object> list = new ArrayList<>();
                if (!value.isEmpty()) {
                    list.add(value);
                }
                Map<String, List<Object>> filter = new HashMap<>();
                filter.put("FieldName", new ArrayList<>(java.util.Collections.singletonList(field)));
                filter.put("Value", list);
                custom.add(filter);
                this.filterValues.put(field, list);
            });
            filterValues.put("customfilter", custom);
            SearchClickEvent e = new SearchClickEvent(getControl("filtercontainerap"), filterValues);
            listEvent(p -> p.filterContainerSearchClick(new FilterContainerSearchClickArgs(e)));
            this.<FilterContainer>getControl("filtercontainerap").fireAfterSearchClick(e);
            refresh();
        }
    }

    /** The rows an F7 on a filter column offers. */
    @Override
    public List<DynamicObject> f7(String fieldName, int row) {
        synchronized (LOCK) {
            List<QFilter> filters = new ArrayList<>();
            BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName, filters);
            listEvent(p -> p.filterContainerBeforeF7Select(e));
            String entity = Schema.type(number).getProperty(fieldName.split("\\.")[0]).getRefEntity();
            return e.isCancel() ? null : candidates(entity, filters);
        }
    }

    /** billListHyperLinkClick, then the row's edit form unless cancelled. */
    public void link(Object id) {
        synchronized (LOCK) {
            HyperLinkClickArgs e = new HyperLinkClickArgs(this);
            listEvent(p -> p.billListHyperLinkClick(e));
            if (!e.isCancel()) {
                showBill(id);
            }
        }
    }

    /** beforeShowBill, then the edit form (new when id is null). */
    public void showBill(Object id) {
        synchronized (LOCK) {
            if (id != null) {
                billList().select(id);
            }
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(number);
            bill.setPkId(id);
            bill.setStatus(id == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
            BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill);
            listEvent(p -> p.beforeShowBill(e));
            if (!e.isCancel()) {
                showForm(bill);
            }
        }
    }

    /** Gives the rows back to the parent as a ListSelectedRowCollection and closes. */
    @Override
    public void returnAndClose(List<Long> ids) {
        synchronized (LOCK) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            ids.forEach(id -> rows.add(new ListSelectedRow(id)));
            returnDataToParent(rows);
            close();
        }
    }

    @Override
    protected String state() {
        StringBuilder sb = new StringBuilder();
        if (treeListView != null) {
            TreeView tree = getControl("treeview");
            sb.append("  tree (focus ").append(tree.getTreeState().getFocusNodeId()).append(tree.isRootVisible() ? "" : ", root hidden").append("):\n");
            tree.getNodes().forEach(n -> tree(sb, n, "    "));
        }
        for (FilterColumn column : this.<FilterContainer>getControl("filtercontainerap").getColumns()) {
            CommonFilterColumn c = (CommonFilterColumn) column;
            sb.append("  filter ").append(c.getFieldName()).append(" default=").append(c.getDefaultValue()).append(' ').append(c.getComboItems()).append('\n');
        }
        sb.append("  filter values ").append(filterValues).append('\n');
        sb.append("  columns");
        for (IListColumn column : columns.getListColumns()) {
            ListColumn c = (ListColumn) column;
            sb.append(' ').append(c).append(c.getVisible() == 0 ? "(hidden)" : "").append(c.isFixed() ? "(fixed)" : "")
                .append(c.isColumnOrderAndFilter() ? "" : "(no sort)");
        }
        sb.append("\n  rows:\n");
        for (Object id : billList().getRows()) {
            DynamicObject row = Store.find(number, id);
            StringBuilder line = new StringBuilder("    " + id);
            for (IListColumn column : columns.getListColumns()) {
                if (((ListColumn) column).getVisible() != 0) {
                    List<Object> values = Store.values(row, path(column.getListFieldKey()));
                    Object value = values.isEmpty() ? null : values.get(0);
                    line.append(" | ").append(Store.text(value));
                }
            }
            sb.append(line).append('\n');
        }
        sb.append("  selected ").append(java.util.Arrays.toString(getSelectedRows().getPrimaryKeyValues())).append('\n');
        return sb.append(super.state()).toString();
    }

    /** A column of an entry field is read through its entry. */
    private String path(String columnKey) {
        String head = columnKey.split("\\.")[0];
        for (kd.bos.entity.property.FieldProp prop : Schema.type(number).getProperties().values()) {
            if (prop instanceof kd.bos.entity.property.EntryProp
                && ((kd.bos.entity.property.EntryProp) prop)._collectionItemPropertyType.getProperty(head) != null) {
                return prop.getName() + "." + columnKey;
            }
        }
        return columnKey;
    }

    private static void tree(StringBuilder sb, TreeNode node, String indent) {
        sb.append(indent).append(node.getId()).append(' ').append(node.getText()).append('\n');
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> tree(sb, child, indent + "  "));
        }
    }
}
