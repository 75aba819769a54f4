/*
 * Tree-list view that registers itself with the list's plugin proxy and builds its tree model over
 * the cad_subelement entity, backed by the page cache. initialize must run first. It creates the
 * root through fireInitializeTree when the model has none, then fires the custom-parameter and
 * tree-toolbar events. Clicks on the new, edit and delete buttons are forwarded to the proxy's
 * tree-toolbar handler.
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

public class SubElementMaterialTreeListView  extends AbstractTreeListView implements ClickListener {
	
	private ListViewPluginProxy pluginProxy;
	@Override
	public void initialize(IListView view, TreeView tv) {
		
		super.initialize(view, tv);
		
		pluginProxy = (ListViewPluginProxy) view.getService(FormViewPluginProxy.class);
		
		// 设置树列表视图
		pluginProxy.setTreeListView(this);
		
		// 注册事件
		addButtonClickListener("btnnew","btnedit","btndel");
		
		// 构建树模型
		treeModel = getTreeModel();
		// A model restored with a root skips fireInitializeTree, so the tree is initialized only
		// once.
		root = treeModel.getRoot();
		// 初始化树
		if (root == null) {
			pluginProxy.fireInitializeTree();
			root = treeModel.getRoot();
			if(root!=null)
				tv.addNode(root);
			
			treeModel.setRoot(root);
		}
		// Hides the root in the control when the model marks it invisible.
		if (treeModel.isRootVisable() == false) {
			tv.setRootVisible(false);
		}
		
		// 设置用户自定义参数
		pluginProxy.fireSetCustomerParam();
		// 初始化树工具栏
		pluginProxy.fireInitTreeToolbar();
		
	}
	private void addButtonClickListener(String ... ctlKeys) {
		for (String ctlKey : ctlKeys) {
			// Buttons absent from the view are skipped.
			Button btn = view.getControl(ctlKey);
			if (btn != null) {
				btn.addClickListener(this);
			}
		}
	}
	@Override
	public void refreshTreeNode(String focusNodeId, boolean needNodeClick) {
		super.refreshTreeNode(focusNodeId, needNodeClick);
	}
	@Override
	public void click(EventObject e) {
		 pluginProxy.fireTreeToolbarClick(e);
	}
	
	/**
	 * Creates the model once, lazily, and reuses it on later calls.
	 */
	public ITreeModel getTreeModel() {
		if (treeModel == null) {
			MainEntityType groupType = EntityMetadataCache.getDataEntityType("cad_subelement");
			treeModel = new TreeListModel(view.getPageId(), groupType);
			IPageCache pageCache = view.getService(IPageCache.class);
			((TreeListModel)treeModel).setCache(pageCache);
			((TreeListModel)treeModel).setPluginProxy(
					(ListViewPluginProxy) view.getService(FormViewPluginProxy.class));
		}
		return treeModel;
	}
	
	

}
