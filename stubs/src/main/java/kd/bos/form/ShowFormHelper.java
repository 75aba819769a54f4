// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A list of the entity opened to pick rows from. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        // isMultiSelect is ignored in this stub; the platform's helper sets the list's
        // multi-select from it.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setLookUp(true);
        return parameter;
    }
}
