// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A filter grid's condition: its rows (field, compare type, values, brackets, logic) as read from JSON. */
public class FilterCondition {
    private List<Map<String, Object>> filterRow = new ArrayList<>();
    private boolean forList;

    public List<Map<String, Object>> getFilterRow() {
        return filterRow;
    }
}
