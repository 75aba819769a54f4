// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    boolean isRootVisable();
}
