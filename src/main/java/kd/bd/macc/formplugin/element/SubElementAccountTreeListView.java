/*
 * A tree view for the sub-element account list. initialize binds it to the list's plugin proxy,
 * hooks the three tree buttons, and builds a tree model over cad_subelement, asking plugins to
 * create the root when the model has none. It then fires fireSetCustomerParam and
 * fireInitTreeToolbar in that order. Tree button clicks are forwarded to the proxy as tree toolbar
 * clicks.
 */
package kd.bd.macc.formplugin.element;

import java.util.EventObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.IListView;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.list.TreeListModel;

public class SubElementAccountTreeListView extends AbstractTreeListView implements ClickListener {
    private ListViewPluginProxy pluginProxy;

    @Override
    public void initialize(IListView view, TreeView tv) {
        super.initialize(view, tv);
        // The proxy comes from the view's services; getTreeModel gives the TreeListModel the same
        // service.
        this.pluginProxy = (ListViewPluginProxy) view.getService(FormViewPluginProxy.class);
        this.pluginProxy.setTreeListView(this);
        // 设置监听新增、修改、删除事件
        this.addButtonClickListener("btnnew", "btnedit", "btndel");
        // 初始化树节点
        this.treeModel = this.getTreeModel();
        this.root = this.treeModel.getRoot();
        // When the model has no root, plugins are asked to build it, and any resulting root is
        // added to the control and stored back on the model.
        if (this.root == null) {
            this.pluginProxy.fireInitializeTree();
            this.root = this.treeModel.getRoot();
            if (this.root != null) {
                tv.addNode(this.root);
            }
            this.treeModel.setRoot(this.root);
        }
        if (!this.treeModel.isRootVisable()) {
            tv.setRootVisible(false);
        }
        this.pluginProxy.fireSetCustomerParam();
        // Runs last, so SubElementAccountTreeList.initTreeToolbar hides the buttons after their
        // listeners are attached.
        this.pluginProxy.fireInitTreeToolbar();
    }

    private void addButtonClickListener(String... ctlKeys) {
        for (String ctlKey : ctlKeys) {
            Button btn = this.view.getControl(ctlKey);
            // Buttons absent from the page are skipped.
            if (btn != null) {
                btn.addClickListener(this);
            }
        }
    }

    @Override
    public void refreshTreeNode(String nodeId, boolean isRefreshBillList) {
        super.refreshTreeNode(nodeId, isRefreshBillList);
    }

    public void click(EventObject e) {
        this.pluginProxy.fireTreeToolbarClick(e);
    }

    public ITreeModel getTreeModel() {
        // The model is created once per view, keyed by page id and backed by the page cache.
        if (this.treeModel == null) {
            MainEntityType groupType = EntityMetadataCache.getDataEntityType("cad_subelement");
            this.treeModel = new TreeListModel(this.view.getPageId(), groupType);
            IPageCache pageCache = this.view.getService(IPageCache.class);
            ((TreeListModel) this.treeModel).setCache(pageCache);
            ((TreeListModel) this.treeModel).setPluginProxy((ListViewPluginProxy) this.view.getService(FormViewPluginProxy.class));
        }
        return this.treeModel;
    }
}
