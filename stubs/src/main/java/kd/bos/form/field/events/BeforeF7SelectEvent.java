// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.form.field.events;

import host.CancelEvent;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends CancelEvent {
    private static final long serialVersionUID = 1L;
    private final FormShowParameter formShowParameter;
    private final int row;
    private final IDataEntityProperty property;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter, int row, IDataEntityProperty property) {
        super(source);
        this.formShowParameter = formShowParameter;
        this.row = row;
        this.property = property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public int getRow() {
        return row;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }
}
