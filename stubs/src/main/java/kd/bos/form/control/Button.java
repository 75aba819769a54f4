// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Button extends Control {
    private final List<ClickListener> listeners = new ArrayList<>();

    public Button(String key, IFormView view) {
        super(key, view);
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    /** A user's click: every click listener gets it. */
    public void click() {
        EventObject e = new EventObject(this);
        new ArrayList<>(listeners).forEach(l -> l.click(e));
    }
}
