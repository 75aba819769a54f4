// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
