// Stand-in of the host platform, for running the plug-ins here.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.base.AbstractBasedataController;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * An open form: its model, page cache, controls and plug-ins. Opening fires initialize,
 * registerListener, afterCreateNewData (new data, its create org the login org) or loads the row,
 * beforeBindData and afterBindData, then focuses the first row of each entry that has rows; the
 * public actions are what a user does on it. Every action holds the runtime's lock.
 */
public class FormView implements IFormView {
    protected static final Object LOCK = FormView.class;
    private static final List<FormView> OPEN = new ArrayList<>();
    private static final List<String> OUT = new ArrayList<>();
    private static final List<String> OPERATIONS = Arrays.asList("save", "submit", "audit", "unaudit", "delete", "disable", "enable", "refresh", "new");
    private static int pages;

    protected final FormShowParameter parameter;
    protected final String number;
    public final FormViewPluginProxy proxy;
    protected final Model model;
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final Set<String> hidden = new TreeSet<>();
    private final Set<String> disabled = new TreeSet<>();
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter parameter, String number, FormViewPluginProxy proxy) {
        this.parameter = parameter;
        this.number = number;
        this.proxy = proxy;
        this.model = new Model(this, Schema.type(number));
    }

    /** Opens a form (or, for a ListShowParameter, a list) from the current view. */
    public static FormView show(FormShowParameter p) {
        synchronized (LOCK) {
            FormView parent = current();
            FormView open = find(p.getPageId());
            if (open != null) {
                OPEN.remove(open);
                OPEN.add(open);
                out("[activate] " + open.number + " " + open.getPageId());
                return open;
            }
            if (p.getPageId() == null) {
                p.setPageId("page" + ++pages);
            }
            if (parent != null && p.getParentPageId() == null) {
                p.setParentPageId(parent.getPageId());
            }
            if (parent != null && p.getAppId() == null) {
                p.setAppId(parent.parameter.getAppId());
            }
            FormView view = p instanceof ListShowParameter ? new ListView((ListShowParameter) p) : new FormView(p, p.getFormId(), new FormViewPluginProxy());
            OPEN.add(view);
            out("[open] " + view.number + " " + p.getPageId() + " " + p.getOpenStyle().getShowType()
                + (p.getCustomParams().isEmpty() ? "" : " " + p.getCustomParams()));
            view.start();
            return view;
        }
    }

    protected void addPlugins(String key) {
        for (String className : Schema.list(number, key)) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                proxy.addPlugin(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
    }

    protected void start() {
        addPlugins("plugins");
        proxy.fire(AbstractFormPlugin::initialize);
        proxy.fire(p -> p.registerListener(new EventObject(this)));
        if (parameter.getPkId() == null) {
            FieldProp createOrg = Schema.type(number).getProperty("createorg");
            if (createOrg != null && "bos_org".equals(createOrg.getRefEntity())) {
                model.getDataEntity().set("createorg", RequestContext.get().getOrgId());
            }
            proxy.fire(p -> p.afterCreateNewData(new EventObject(this)));
        } else {
            reload();
        }
        bind();
    }

    private void bind() {
        proxy.fire(p -> p.beforeBindData(new EventObject(this)));
        proxy.fire(p -> p.afterBindData(new EventObject(this)));
        for (FieldProp field : Schema.type(number).getProperties().values()) {
            if (field instanceof EntryProp && model.getEntryRowCount(field.getName()) > 0) {
                rowsAdded(field.getName(), new int[] {0});
            }
        }
        model.setDataChanged(false);
    }

    private void reload() {
        DynamicObject row = Store.find(number, parameter.getPkId());
        if (row == null) {
            throw new IllegalArgumentException("no " + number + " " + parameter.getPkId());
        }
        model.setData(row);
        parameter.setStatus(OperationStatus.EDIT);
    }

    public static FormView current() {
        synchronized (LOCK) {
            return OPEN.isEmpty() ? null : OPEN.get(OPEN.size() - 1);
        }
    }

    public static List<FormView> openViews() {
        synchronized (LOCK) {
            return new ArrayList<>(OPEN);
        }
    }

    private static FormView find(String pageId) {
        for (FormView view : OPEN) {
            if (view.getPageId().equals(pageId)) {
                return view;
            }
        }
        return null;
    }

    static void out(String line) {
        synchronized (OUT) {
            OUT.add(line);
        }
    }

    /** What happened since the last call: opened and closed forms, callbacks, notifications. */
    public static List<String> drainOutput() {
        synchronized (OUT) {
            List<String> lines = new ArrayList<>(OUT);
            OUT.clear();
            return lines;
        }
    }

    /** Closes every view without events, for a new start. */
    public static void reset() {
        synchronized (LOCK) {
            OPEN.clear();
            drainOutput();
        }
    }

    public String getNumber() {
        return number;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public Set<String> getHidden() {
        return hidden;
    }

    public Set<String> getDisabled() {
        return disabled;
    }

    public boolean isClosed() {
        return closed;
    }

    // ---- IFormView

    public String getPageId() {
        return parameter.getPageId();
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void remove(String key) {
                cache.remove(key);
            }

            public String getPageId() {
                return FormView.this.getPageId();
            }
        };
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    /** A reference field gives a BasedataEdit, an entry an EntryGrid, the schema's controls their kind. */
    private Control createControl(String key) {
        String kind = Schema.controls(number).getOrDefault(key, key);
        FieldProp field = Schema.type(number).getProperty(key);
        if (field == null && !(this instanceof ListView)) {
            try {
                field = model.field(key);
            } catch (IllegalArgumentException notAField) {
                field = null;
            }
        }
        if (field instanceof EntryProp || kind.startsWith("EntryGrid")) {
            return new EntryGrid(key, this);
        } else if (field != null && "ref".equals(field.getKind())) {
            return new BasedataEdit(key, this);
        }
        switch (kind) {
            case "treeview":
                return new TreeView(key, this);
            case "billlistap":
                return new BillList(key, this);
            case "filtercontainerap":
                return new FilterContainer(key, this);
            case "filtergridap":
            case "FilterGrid":
                return new FilterGrid(key, this);
            default:
                return new Button(key, this);
        }
    }

    /** A new entry row becomes the selected row of the grids over that entry. */
    void rowsAdded(String entryKey, int[] rows) {
        this.<EntryGrid>getControl(entryKey).selectRows(rows);
        Schema.controls(number).forEach((key, kind) -> {
            if (kind.equals("EntryGrid:" + entryKey)) {
                this.<EntryGrid>getControl(key).selectRows(rows);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        if (type.isInstance(proxy)) {
            return (T) proxy;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    public IFormView getViewNoPlugin(String pageId) {
        synchronized (LOCK) {
            return pageId == null ? null : find(pageId);
        }
    }

    public void showTipNotification(String message) {
        notify("tip", message);
    }

    public void showTipNotification(String message, Integer duration) {
        // The duration argument is ignored in this stub, so the tip is only recorded like any
        // other, whereas the platform keeps the tip on screen for the given time.
        notify("tip", message);
    }

    public void showSuccessNotification(String message) {
        notify("success", message);
    }

    public void showErrorNotification(String message) {
        notify("error", message);
    }

    public void showOperationResult(OperationResult result) {
        notify(result.isSuccess() ? "success" : "error", result.getMessage());
    }

    private void notify(String kind, String message) {
        synchronized (notifications) {
            notifications.add(kind + ": " + message);
        }
        out("[" + kind + "] " + message);
    }

    /** No loading mask is shown here, so there is none to hide. */
    public void hideLoading() {
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (visible) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            if (enable) {
                disabled.remove(key);
            } else {
                disabled.add(key);
            }
        }
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            setEnable(enable, key + "#" + row);
        }
    }

    public void showForm(FormShowParameter p) {
        p.setParentPageId(getPageId());
        show(p);
    }

    /** beforeDoOperation, the work unless cancelled, then afterDoOperation. */
    public OperationResult invokeOperation(String operateKey) {
        synchronized (LOCK) {
            FormOperate source = "save".equals(operateKey) ? new Save(operateKey) : new FormOperate(operateKey);
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source, selectedRows());
            proxy.fire(p -> p.beforeDoOperation(before));
            OperationResult result = new OperationResult();
            if (before.isCancel()) {
                out("[cancelled] " + operateKey);
                return result;
            }
            result = doOperation(operateKey, before.getListSelectedData());
            out("[op] " + operateKey + (result.isSuccess() ? " " + result.getSuccessPkIds() : " failed: " + result.getMessage()));
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operateKey, result);
            proxy.fire(p -> p.afterDoOperation(after));
            return result;
        }
    }

    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    protected OperationResult doOperation(String key, ListSelectedRowCollection rows) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        DynamicObject data = model.getDataEntity();
        if (!"save".equals(key) && !"submit".equals(key) && data.getLong("id") == 0L && OPERATIONS.contains(key)) {
            result.setSuccess(false);
            result.setMessage("the data is not saved yet");
        } else {
            switch (key) {
                case "disable":
                case "enable":
                    data.set("enable", "enable".equals(key) ? "1" : "0");
                    // fall through: saved with the new state
                case "save":
                    Store.save(data);
                    parameter.setPkId(data.getPkValue());
                    parameter.setStatus(OperationStatus.EDIT);
                    model.setDataChanged(false);
                    result.getSuccessPkIds().add(data.getPkValue());
                    break;
                case "submit":
                    Store.save(data);
                    parameter.setPkId(data.getPkValue());
                    // fall through: then the status changes
                case "audit":
                case "unaudit":
                    result = OperationServiceHelper.executeOperate(key, number, new Object[] {data.getPkValue()}, null);
                    reload();
                    break;
                case "delete":
                    Store.delete(number, new QFilter("id", "=", data.getPkValue()).toArray());
                    result.getSuccessPkIds().add(data.getPkValue());
                    break;
                case "refresh":
                    reload();
                    bind();
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /** Forms always show their model, so there is nothing to re-read. */
    public void updateView(String key) {
    }

    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /**
     * beforeClosed (a form of rows with a status tells of changes it drops unless a plug-in turns the
     * check off), then the parent plug-in that the close callback names gets closedCallBack.
     */
    public void close() {
        synchronized (LOCK) {
            if (closed) {
                return;
            }
            BeforeClosedEvent before = new BeforeClosedEvent(this);
            proxy.fire(p -> p.beforeClosed(before));
            if (before.isCancel()) {
                return;
            }
            if (before.isCheckDataChange() && model.isDataChanged() && Schema.type(number).getProperty("status") != null) {
                // Where the platform would ask the user whether to drop the unsaved changes, this
                // stub only records a line and goes on to close the form.
                out("[confirm] " + number + " has unsaved changes, closed without saving them");
            }
            closed = true;
            OPEN.remove(this);
            out("[close] " + number + " " + getPageId());
            FormView parent = find(String.valueOf(parameter.getParentPageId()));
            if (parent != null && parameter.getCloseCallBack() != null) {
                String className = parameter.getCloseCallBack().getClassName();
                ClosedCallBackEvent e = new ClosedCallBackEvent(parent, parameter.getCloseCallBack().getActionId(), returnData);
                out("[callback] " + e.getActionId() + " to " + className.substring(className.lastIndexOf('.') + 1));
                parent.proxy.fire(p -> {
                    if (p.getClass().getName().equals(className)) {
                        p.closedCallBack(e);
                    }
                });
            }
        }
    }

    // ---- what a user does

    public void setValue(String key, Object value, int row) {
        synchronized (LOCK) {
            model.setValue(key, value, row);
        }
    }

    public int addRow(String entryKey) {
        synchronized (LOCK) {
            return model.createNewEntryRow(entryKey);
        }
    }

    public void click(String key) {
        synchronized (LOCK) {
            this.<Button>getControl(key).click();
        }
    }

    /** beforeItemClick, itemClick unless cancelled, then the operation the item stands for. */
    public void item(String itemKey) {
        synchronized (LOCK) {
            BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
            proxy.fire(p -> p.beforeItemClick(before));
            if (before.isCancel()) {
                out("[cancelled] " + itemKey);
                return;
            }
            ItemClickEvent e = new ItemClickEvent(this, itemKey);
            proxy.fire(p -> p.itemClick(e));
            String operation = itemKey.replaceFirst("^(bar_|tbl|tb)", "");
            if (OPERATIONS.contains(operation)) {
                invokeOperation(operation);
            }
        }
    }

    /** The rows an F7 on the field offers (null when a plug-in cancels it). */
    public List<DynamicObject> f7(String key, int row) {
        synchronized (LOCK) {
            FieldProp field = model.field(key);
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(field.getRefEntity());
            list.setLookUp(true);
            BeforeF7SelectEvent e = new BeforeF7SelectEvent(getControl(key), list, row, field);
            this.<BasedataEdit>getControl(key).fireBeforeF7Select(e);
            return e.isCancel() ? null : candidates(field.getRefEntity(), list.getListFilterParameter().getQFilters());
        }
    }

    /** The rows of the entity that match the filters and the entity's controller filter. */
    protected static List<DynamicObject> candidates(String entity, List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>(filters);
        String controller = Schema.text(entity, "controller");
        if (controller != null) {
            try {
                BaseDataCustomControllerEvent e = new BaseDataCustomControllerEvent(BasedataControllerSourceEnum.F7);
                ((AbstractBasedataController) Class.forName(controller).getDeclaredConstructor().newInstance()).buildBaseDataCoreFilter(e);
                all.addAll(e.getQFilters());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create controller " + controller, ex);
            }
        }
        return Store.select(entity, all.toArray(new QFilter[0]), "number");
    }

    /** The console's "return": the data given back so far, then close. */
    public void returnAndClose(List<Long> ids) {
        close();
    }

    /** The view's state as the console shows it. */
    public String show() {
        synchronized (LOCK) {
            StringBuilder sb = new StringBuilder(number + " " + getPageId() + (this instanceof ListView ? "" : " " + parameter.getStatus())
                + " app=" + parameter.getAppId() + "\n");
            DynamicObject data = model.getDataEntity();
            for (FieldProp prop : this instanceof ListView ? new ArrayList<FieldProp>() : data.getDataEntityType().getProperties().values()) {
                if (prop instanceof EntryProp) {
                    sb.append("  ").append(prop.getName()).append(":\n");
                    data.getDynamicObjectCollection(prop.getName()).forEach(r -> sb.append("    ").append(r).append('\n'));
                } else {
                    sb.append("  ").append(prop.getName()).append(" = ").append(Store.text(data.getRaw(prop.getName()))).append('\n');
                }
            }
            controls.values().stream().filter(c -> c instanceof FilterGrid).forEach(c -> sb.append("  ").append(c.getKey()).append(" on ").append(((FilterGrid) c).getEntityNumber()).append(" condition ")
                .append(kd.bos.dataentity.serialization.SerializationUtils.toJsonString(((FilterGrid) c).getFilterGridState().getFilterCondition())).append('\n'));
            return sb.append(state()).toString();
        }
    }

    protected String state() {
        return "  hidden " + hidden + "\n  disabled " + disabled + "\n";
    }
}
