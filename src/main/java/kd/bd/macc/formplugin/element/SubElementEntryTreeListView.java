/*
 * Supplies the tree part of the list: on initialize it links itself to the list plugin proxy,
 * forwards clicks on the tree add, edit and delete buttons to that proxy, and reads the tree model
 * built lazily on cad_subelement. Tree initialization is fired only when the model has no root
 * yet; customer parameters and toolbar init are fired on every initialize.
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

public class SubElementEntryTreeListView extends AbstractTreeListView implements ClickListener {

	private ListViewPluginProxy pluginProxy;

	public void initialize(IListView view, TreeView tv) {
		super.initialize(view, tv);
		this.pluginProxy = (ListViewPluginProxy) view.getService(FormViewPluginProxy.class);
		this.pluginProxy.setTreeListView(this);
		addButtonClickListener("btnnew", "btnedit", "btndel");
		// Must run before the root is read; on first call it creates the model with the page cache
		// and plugin proxy.
		this.treeModel = getTreeModel();
		this.root = this.treeModel.getRoot();
		// With no root yet, plugins are asked to create one, and it is added to the tree only if
		// they did.
		if (this.root == null) {
			this.pluginProxy.fireInitializeTree();
			this.root = this.treeModel.getRoot();
			if (this.root != null)
				tv.addNode(this.root);
			this.treeModel.setRoot(this.root);
		}
		if (!this.treeModel.isRootVisable()) {
			tv.setRootVisible(false);
		}
		this.pluginProxy.fireSetCustomerParam();
		this.pluginProxy.fireInitTreeToolbar();
	}

	/**
	 * Keys with no matching control are skipped.
	 */
	private void addButtonClickListener(String... ctlKeys) {
		for (String ctlKey : ctlKeys) {
			Button btn = this.view.getControl(ctlKey);
			if (btn != null)
				btn.addClickListener(this);
		}
	}

	public void refreshTreeNode(String nodeId, boolean isRefreshBillList) {
		super.refreshTreeNode(nodeId, isRefreshBillList);
	}

	/**
	 * Each wired button click goes straight to the proxy's tree toolbar event.
	 */
	public void click(EventObject e) {
		this.pluginProxy.fireTreeToolbarClick(e);
	}

	/**
	 * Lazily created once per view instance; later calls return the same model.
	 */
	public ITreeModel getTreeModel() {
		if (this.treeModel == null) {
			MainEntityType groupType = EntityMetadataCache.getDataEntityType("cad_subelement");
			this.treeModel = new TreeListModel(this.view.getPageId(), groupType);
			IPageCache pageCache = this.view.getService(IPageCache.class);
			((TreeListModel) this.treeModel).setCache(pageCache);
			((TreeListModel) this.treeModel).setPluginProxy((ListViewPluginProxy) this.view
					.getService(FormViewPluginProxy.class));
		}
		return this.treeModel;
	}

}
