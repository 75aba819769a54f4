// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.mvc.list;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.list.plugin.ListViewPluginProxy;

/** The tree model of a list page; it lives as long as its view, so it keeps its root in memory. */
public class TreeListModel implements ITreeModel {
    private final String pageId;
    private final MainEntityType entityType;
    private IPageCache cache;
    private ListViewPluginProxy pluginProxy;
    private TreeNode root;

    public TreeListModel(String pageId, MainEntityType entityType) {
        this.pageId = pageId;
        this.entityType = entityType;
    }

    public void setCache(IPageCache cache) {
        this.cache = cache;
    }

    public void setPluginProxy(ListViewPluginProxy pluginProxy) {
        this.pluginProxy = pluginProxy;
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
