// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setVisible(int visible);

    void setFixed(boolean fixed);

    void setColumnOrderAndFilter(boolean orderAndFilter);
}
