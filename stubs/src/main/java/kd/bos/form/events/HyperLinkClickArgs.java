// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.form.events;

import host.CancelEvent;

public class HyperLinkClickArgs extends CancelEvent {
    private static final long serialVersionUID = 1L;

    public HyperLinkClickArgs(Object source) {
        super(source);
    }
}
