// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

/** The rows of a list (their ids) and the selected ones. */
public class BillList extends Control {
    private List<Object> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(String key, IFormView view) {
        super(key, view);
    }

    public List<Object> getRows() {
        return rows;
    }

    public void setRows(List<Object> rows) {
        this.rows = rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void select(Object... ids) {
        selectedRows.clear();
        for (Object id : ids) {
            selectedRows.add(new ListSelectedRow(id));
        }
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    public void refreshData() {
        ((ListView) getView()).loadRows();
    }
}
