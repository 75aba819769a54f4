// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.form.field.events;

import java.util.List;

import host.CancelEvent;
import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends CancelEvent {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final List<QFilter> qfilters;

    public BeforeFilterF7SelectEvent(Object source, String fieldName, List<QFilter> qfilters) {
        super(source);
        this.fieldName = fieldName;
        this.qfilters = qfilters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
