// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.form.control.events;

import host.CancelEvent;

public class TreeNodeEvent extends CancelEvent {
    private static final long serialVersionUID = 1L;
    public TreeNodeEvent(Object source) {
        super(source);
    }
}
