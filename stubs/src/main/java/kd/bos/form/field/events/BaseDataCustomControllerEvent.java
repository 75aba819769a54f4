// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent {
    private final BasedataControllerSourceEnum sourceEnum;
    private final List<QFilter> qFilters = new ArrayList<>();

    public BaseDataCustomControllerEvent(BasedataControllerSourceEnum sourceEnum) {
        this.sourceEnum = sourceEnum;
    }

    public BasedataControllerSourceEnum getSourceEnum() {
        return sourceEnum;
    }

    public void addQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
