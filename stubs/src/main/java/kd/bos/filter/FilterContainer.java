// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.SearchClickEvent;

/** A list's filter panel: its common filter columns and the listeners told after a search. */
public class FilterContainer extends Control {
    private final List<FilterColumn> columns = new ArrayList<>();
    private final List<AfterSearchClickListener> listeners = new ArrayList<>();

    public FilterContainer(String key, IFormView view) {
        super(key, view);
    }

    public List<FilterColumn> getColumns() {
        return columns;
    }

    public void addAfterSearchClickListener(AfterSearchClickListener listener) {
        listeners.add(listener);
    }

    public void fireAfterSearchClick(SearchClickEvent e) {
        listeners.forEach(l -> l.click(e));
    }
}
