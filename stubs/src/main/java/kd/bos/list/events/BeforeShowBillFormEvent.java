// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.list.events;

import host.CancelEvent;
import kd.bos.form.FormShowParameter;

public class BeforeShowBillFormEvent extends CancelEvent {
    private static final long serialVersionUID = 1L;
    private final FormShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, FormShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public FormShowParameter getParameter() {
        return parameter;
    }
}
