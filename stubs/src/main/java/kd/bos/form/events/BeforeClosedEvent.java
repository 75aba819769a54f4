// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.form.events;

import host.CancelEvent;

public class BeforeClosedEvent extends CancelEvent {
    private static final long serialVersionUID = 1L;
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
