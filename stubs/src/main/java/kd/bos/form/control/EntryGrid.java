// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.form.control;

import kd.bos.form.IFormView;

/** An entry's grid; a new row becomes its selected row. */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows;
    }
}
