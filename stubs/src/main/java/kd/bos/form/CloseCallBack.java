// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.form;

/** Names the parent's plug-in (by class) whose closedCallBack gets the action id when the child closes. */
public class CloseCallBack {
    private final String className;
    private final String actionId;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public CloseCallBack(Object plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
