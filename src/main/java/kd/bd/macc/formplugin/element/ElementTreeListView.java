/*
 * A custom tree-list view for the cost-element list. On initialize it attaches itself to the
 * list's plugin proxy and routes clicks on the new, edit and delete tree buttons to the proxy's
 * tree-toolbar click event. If the model has no root yet, it lets plugins build one and adds it to
 * the tree control. The model is a TreeListModel over cad_element metadata, created lazily and
 * backed by the page cache. refreshTreeNode redraws one node and keeps the current focus.
 */
package kd.bd.macc.formplugin.element;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.IListView;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.list.TreeListModel;

public class ElementTreeListView extends AbstractTreeListView implements ClickListener {

	private ListViewPluginProxy pluginProxy;

	@Override
	public void initialize(IListView view, TreeView tv) {
		super.initialize(view, tv);
		// The proxy must be set before any fire call below. setTreeListView lets plugins reach
		// this view.
		this.pluginProxy = (ListViewPluginProxy) view.getService(FormViewPluginProxy.class);
		this.pluginProxy.setTreeListView(this);
		addButtonClickListener(new String[] { "btnnew", "btnedit", "btndel" });
		this.treeModel = getTreeModel();
		this.root = this.treeModel.getRoot();
		// The root is built only when the model has none: fireInitializeTree lets plugins fill the
		// model, then the root is added to the tree control.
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

		// Custom parameters are fired before the toolbar is initialized, and both run on every
		// initialize, not only on the first one.
		this.pluginProxy.fireSetCustomerParam();
		this.pluginProxy.fireInitTreeToolbar();
	}

	private void addButtonClickListener(String... ctlKeys) {
		for (String ctlKey : ctlKeys) {
			Button btn = this.view.getControl(ctlKey);
			// Buttons missing from the page are skipped, so the view works on layouts without
			// them.
			if (btn != null)
				btn.addClickListener(this);
		}
	}

	public void click(EventObject e) {
		this.pluginProxy.fireTreeToolbarClick(e);
	}

	public void refreshTreeNode(String nodeId) {
		TreeNode node = getRoot().getTreeNode(nodeId, 20);
		// A node id not found under the root leaves the tree unchanged.
		if (node == null) {
			return;
		}
		List<TreeNode> childNodes = node.getChildren();
		// An empty child list is replaced with null before the node is redrawn.
		if ((childNodes != null) && (childNodes.size() == 0))
			node.setChildren(null);
		getTreeView().updateNode(node);
		Map<String, Object> focusNode = getTreeView().getTreeState().getFocusNode();
		if (focusNode == null) {
			getTreeView().focusNode(node);
			return;
		}
		// The focused node is rebuilt from its parentid, id and text and focused again, so the
		// user's selection survives the node update.
		String parentId = (String) focusNode.get("parentid");
		String id = (String) focusNode.get("id");
		String text = (String) focusNode.get("text");
		TreeNode node4Focus = new TreeNode(parentId, id, text);
		getTreeView().focusNode(node4Focus);
	}

	public ITreeModel getTreeModel() {
		// The model is created on first call only and reused after that, with the page cache and
		// the same plugin proxy attached.
		if (this.treeModel == null) {
			MainEntityType groupType = EntityMetadataCache.getDataEntityType("cad_element");
			this.treeModel = new TreeListModel(this.view.getPageId(), groupType);
			IPageCache pageCache = this.view.getService(IPageCache.class);
			((TreeListModel) this.treeModel).setCache(pageCache);
			((TreeListModel) this.treeModel).setPluginProxy(
					(ListViewPluginProxy) this.view.getService(FormViewPluginProxy.class));
		}
		return this.treeModel;
	}
}
