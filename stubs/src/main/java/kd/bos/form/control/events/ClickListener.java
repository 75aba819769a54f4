// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject e);
}
