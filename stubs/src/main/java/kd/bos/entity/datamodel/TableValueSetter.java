// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

/** Collects entry values (field, value, row) to be written into the model together. */
public class TableValueSetter {
    private final List<Object[]> values = new ArrayList<>();

    public void set(String field, Object value, int row) {
        values.add(new Object[] {field, value, row});
    }

    public void applyTo(IDataModel model) {
        for (Object[] v : values) {
            model.setValue((String) v[0], v[1], (Integer) v[2]);
        }
    }
}
