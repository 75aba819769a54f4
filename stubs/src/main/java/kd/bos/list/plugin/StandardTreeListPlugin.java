// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.orm.query.QFilter;

/** A list plug-in with a tree beside the list; clicking a node filters the rows by nodeClickFilter. */
public abstract class StandardTreeListPlugin extends AbstractListPlugin {
    public static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    public void createTreeListView(CreateTreeListViewEvent e) {
    }

    /** Gives the tree model its root "全部". */
    public void initializeTree(EventObject e) {
        getTreeModel().setRoot(new TreeNode("", ROOT_ID, "全部", true));
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void treeToolbarClick(EventObject e) {
    }

    protected QFilter nodeClickFilter() {
        return null;
    }

    public ITreeModel getTreeModel() {
        return ((ListViewPluginProxy) getView().getService(FormViewPluginProxy.class)).getTreeListView().getTreeModel();
    }
}
