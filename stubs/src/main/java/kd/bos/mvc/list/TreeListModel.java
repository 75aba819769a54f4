// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.mvc.list;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.list.plugin.ListViewPluginProxy;

/**
 * The tree model of a list page. It lives as long as its view here, so it keeps its root in memory and
 * needs neither the page cache nor the plug-in proxy it is given.
 */
public class TreeListModel implements ITreeModel {
    private TreeNode root;

    public TreeListModel(String pageId, MainEntityType entityType) {
    }

    public void setCache(IPageCache cache) {
    }

    public void setPluginProxy(ListViewPluginProxy pluginProxy) {
    }

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public boolean isRootVisable() {
        return true;
    }
}
