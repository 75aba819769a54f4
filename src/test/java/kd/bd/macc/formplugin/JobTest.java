/*
 * Gives every job test the same starting point: before each test the store and open views are
 * cleared, user and org are set to 1 and examples/data.json is loaded. Because of this, no test
 * sees another's writes. The helpers open forms in app cad and lists in a chosen app, then read
 * back list rows, stored rows, the latest notice, primary keys and hidden list columns.
 */
package kd.bd.macc.formplugin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;

import host.FormView;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.threads.ThreadPools;

/** The shared fixture: the example data, user 1 at org 1, and forms and lists opened as the console does. */
public abstract class JobTest {
    @Before
    public void loadExampleData() throws IOException {
        Store.clear();
        FormView.reset();
        RequestContext.get().setUserId(1L);
        RequestContext.get().setOrgId(1L);
        try (InputStream in = new FileInputStream("examples/data.json")) {
            Store.load(in);
        }
    }

    /**
     * params are key, value pairs in turn; keys must be Strings, and an odd count fails in show on
     * the missing value.
     */
    protected static FormView open(String form, Long pk, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(form);
        parameter.setPkId(pk);
        return show(parameter, "cad", params);
    }

    protected static ListView list(String entity, String app) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        return (ListView) show(parameter, app);
    }

    private static FormView show(FormShowParameter parameter, String app, Object... params) {
        parameter.setAppId(app);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.show(parameter);
    }

    protected static List<Object> rows(ListView list) {
        return list.<BillList>getControl("billlistap").getRows();
    }

    protected static DynamicObject row(String entity, long id) {
        return Store.find(entity, id);
    }

    protected static String lastNotice(FormView view) {
        List<String> notices = view.getNotifications();
        // Gives null rather than failing when the view has no notice yet.
        return notices.isEmpty() ? null : notices.get(notices.size() - 1);
    }

    protected static List<Object> ids(List<DynamicObject> rows) {
        List<Object> ids = new ArrayList<>();
        rows.forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }

    protected static List<String> hiddenColumns(ListView list) {
        List<String> keys = new ArrayList<>();
        for (IListColumn column : list.columns()) {
            // A column counts as hidden when its visible value is 0; the cast expects every column
            // of the list to be a ListColumn.
            if (((ListColumn) column).getVisible() == 0) {
                keys.add(column.getListFieldKey());
            }
        }
        return keys;
    }

    protected static void awaitTasks() throws InterruptedException {
        ThreadPools.awaitAll();
    }
}
