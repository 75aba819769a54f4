// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.base;

import java.io.Serializable;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

/** The filter an entity adds to every F7 or fuzzy search on it (the schema's "controller"). */
public class AbstractBasedataController implements Serializable {
    private static final long serialVersionUID = 1L;

    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }
}
