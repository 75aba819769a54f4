// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;

/** The tree of a tree list: its nodes and the focused node. */
public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private Map<String, Object> focusNode;
    private boolean rootVisible = true;

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    public void addNode(TreeNode node) {
        TreeNode parent = find(node.getParentid());
        if (parent == null) {
            nodes.add(node);
        } else if (parent.getChildren() == null || !parent.getChildren().contains(node)) {
            parent.addChild(node);
        }
    }

    public void addNodes(List<TreeNode> list) {
        list.forEach(this::addNode);
    }

    public void deleteAllNodes() {
        nodes.clear();
        focusNode = null;
    }

    /** Gives the node in the tree with the node's id the node's text and children. */
    public void updateNode(TreeNode node) {
        TreeNode shown = find(node.getId());
        if (shown == null) {
            addNode(node);
        } else {
            shown.setText(node.getText());
            shown.setChildren(node.getChildren());
        }
    }

    public void focusNode(TreeNode node) {
        focusNode = new HashMap<>();
        focusNode.put("id", node.getId());
        focusNode.put("parentid", node.getParentid());
        focusNode.put("text", node.getText());
    }

    /**
     * The body is empty in this stub, so nothing is expanded and no state changes, unlike the
     * platform's TreeView, which expands the node with this id in the client's tree.
     */
    public void expand(String nodeId) {
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    public TreeState getTreeState() {
        return new TreeState(focusNode);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeNode find(String id) {
        for (TreeNode node : nodes) {
            TreeNode found = node.getTreeNode(id, Integer.MAX_VALUE);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static class TreeState {
        private final Map<String, Object> focusNode;

        public TreeState(Map<String, Object> focusNode) {
            this.focusNode = focusNode;
        }

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }
    }
}
