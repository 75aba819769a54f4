// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.list.plugin;

import java.util.EventObject;
import java.util.function.Consumer;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.AbstractTreeListView;
import kd.bos.orm.query.QFilter;

/** The plug-ins of a list, with the tree events for its tree plug-ins. */
public class ListViewPluginProxy extends FormViewPluginProxy {
    private AbstractTreeListView treeListView;

    public AbstractTreeListView getTreeListView() {
        return treeListView;
    }

    public void setTreeListView(AbstractTreeListView treeListView) {
        this.treeListView = treeListView;
    }

    public void fireInitializeTree() {
        tree(p -> p.initializeTree(new EventObject(this)));
    }

    /** No plug-in of this project takes custom tree parameters. */
    public void fireSetCustomerParam() {
    }

    public void fireInitTreeToolbar() {
        tree(p -> p.initTreeToolbar(new EventObject(this)));
    }

    public void fireTreeToolbarClick(EventObject e) {
        tree(p -> p.treeToolbarClick(e));
    }

    public void fireRefreshNode(RefreshNodeEvent e) {
        tree(p -> p.refreshNode(e));
    }

    public void fireTreeNodeClick(TreeNodeEvent e) {
        tree(p -> p.treeNodeClick(e));
    }

    /** The node filters of the tree plug-ins, and-ed; null when none gives one. */
    public QFilter getNodeClickFilter() {
        QFilter[] result = new QFilter[1];
        tree(p -> {
            QFilter filter = p.nodeClickFilter();
            if (filter != null) {
                result[0] = result[0] == null ? filter : result[0].and(filter);
            }
        });
        return result[0];
    }

    private void tree(Consumer<StandardTreeListPlugin> event) {
        fire((AbstractFormPlugin p) -> {
            if (p instanceof StandardTreeListPlugin) {
                event.accept((StandardTreeListPlugin) p);
            }
        });
    }
}
