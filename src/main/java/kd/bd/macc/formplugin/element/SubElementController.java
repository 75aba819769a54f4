/*
 * Adds a syncflag = "1" condition to base data queries that come from fuzzy search or F7
 * selection, leaving other sources unchanged.
 */
package kd.bd.macc.formplugin.element;

import kd.bos.base.AbstractBasedataController;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class SubElementController extends AbstractBasedataController {
    private static final long serialVersionUID = 1L;

    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        if (BasedataControllerSourceEnum.FUZZY == event.getSourceEnum() || BasedataControllerSourceEnum.F7 == event.getSourceEnum()) {
            QFilter filter = new QFilter("syncflag", QCP.equals, "1");
            event.addQFilter(filter);
        }
    }
}
