// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.plugin.ListViewPluginProxy;

/** The tree part of a tree list: its view, tree model and root. */
public abstract class AbstractTreeListView {
    protected IListView view;
    protected ITreeModel treeModel;
    protected TreeNode root;
    private TreeView treeView;

    public void initialize(IListView view, TreeView tv) {
        this.view = view;
        this.treeView = tv;
    }

    public TreeView getTreeView() {
        return treeView;
    }

    public TreeNode getRoot() {
        return root;
    }

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    /** The plug-ins give the node's children anew and the tree shows them (the tree stays as it is when none gives any), then the list rows too when asked. */
    public void refreshTreeNode(String nodeId, boolean refreshBillList) {
        TreeNode node = root == null ? null : root.getTreeNode(nodeId, 20);
        if (node == null) {
            return;
        }
        RefreshNodeEvent e = new RefreshNodeEvent(treeView);
        ((ListViewPluginProxy) view.getService(FormViewPluginProxy.class)).fireRefreshNode(e);
        if (e.getChildNodes() != null) {
            node.setChildren(e.getChildNodes());
            refreshTreeNode(nodeId);
        }
        if (refreshBillList) {
            view.updateView("billlistap");
        }
    }

    /** Shows the node's current children in the tree. */
    public void refreshTreeNode(String nodeId) {
        treeView.updateNode(root.getTreeNode(nodeId, 20));
    }
}
