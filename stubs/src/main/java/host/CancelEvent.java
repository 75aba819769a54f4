// Stand-in of the host platform, for running the plug-ins here.
package host;

import java.util.EventObject;

/** An event that a plug-in may cancel. */
public class CancelEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public CancelEvent(Object source) {
        super(source);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
