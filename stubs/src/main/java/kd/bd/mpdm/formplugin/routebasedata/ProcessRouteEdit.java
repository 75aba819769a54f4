// Stand-in of the neighbouring route module's ProcessRouteEdit, for running the plug-ins here.
package kd.bd.mpdm.formplugin.routebasedata;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * Route edit base: when a first-level process row (processentry) changes its workstation, the
 * second-level rows (processentry1) linked to it by row3 get their values through
 * setFMMProcessValue3.
 */
public class ProcessRouteEdit extends AbstractBillPlugIn {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (!"workstation".equals(e.getProperty().getName())) {
            return;
        }
        IDataModel model = getModel();
        for (ChangeData change : e.getChangeSet()) {
            TableValueSetter setter = new TableValueSetter();
            for (int row = 0; row < model.getEntryRowCount("processentry1"); row++) {
                if ((int) model.getValue("row3", row) == change.getRowIndex()) {
                    setFMMProcessValue3(setter, row, change.getRowIndex());
                }
            }
            setter.applyTo(model);
        }
    }

    /** Sets the values of second-level row "row" from first-level row i; this module adds none. */
    protected void setFMMProcessValue3(TableValueSetter vs, int row, int i) {
    }
}
