// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.list;

/** A list column; toString gives its field key. */
public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private int visible = 1;
    private boolean fixed;
    private boolean orderAndFilter = true;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public int getVisible() {
        return visible;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setColumnOrderAndFilter(boolean orderAndFilter) {
        this.orderAndFilter = orderAndFilter;
    }

    public boolean isColumnOrderAndFilter() {
        return orderAndFilter;
    }

    @Override
    public String toString() {
        return listFieldKey;
    }
}
