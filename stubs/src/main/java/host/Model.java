// Stand-in of the host platform, for running the plug-ins here.
package host;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

/**
 * The data of a form: one row of the form's entity. A field of an entry is set by row; a change
 * fires propertyChanged unless it comes between beginInit and endInit, a new row afterAddRow.
 */
public class Model implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private boolean changed;
    private boolean initializing;

    Model(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    void setData(DynamicObject data) {
        this.data = data;
    }

    boolean isDataChanged() {
        return changed;
    }

    /** The entry that holds the field, or null for a field of the form itself. */
    EntryProp entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (FieldProp prop : type.getProperties().values()) {
            if (prop instanceof EntryProp && ((EntryProp) prop)._collectionItemPropertyType.getProperty(key) != null) {
                return (EntryProp) prop;
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no field " + key);
    }

    FieldProp field(String key) {
        EntryProp entry = entryOf(key);
        return entry == null ? type.getProperty(key) : entry._collectionItemPropertyType.getProperty(key);
    }

    public Object getValue(String key) {
        return getValue(key, 0);
    }

    public Object getValue(String key, int row) {
        EntryProp entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObject entryRow = getEntryRowEntity(entry.getName(), row);
        return entryRow == null ? null : entryRow.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    public void setValue(String key, Object value, int row) {
        EntryProp entry = entryOf(key);
        DynamicObject target = entry == null ? data : getEntryEntity(entry.getName()).get(row);
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        changed = true;
        if (!initializing && !same(old, now)) {
            PropertyChangedArgs args = new PropertyChangedArgs(field(key), new ChangeData[] {new ChangeData(row, now)});
            view.proxy.fire(p -> p.propertyChanged(args));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return a != null && b != null && Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = rows.size();
            added[i] = new RowDataEntity(indexes[i], rows.addNew());
        }
        changed = true;
        view.rowsAdded(entryKey, indexes);
        if (!initializing) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) type.getProperty(entryKey), added);
            view.proxy.fire(p -> p.afterAddRow(args));
        }
        return indexes;
    }

    public void deleteEntryRow(String entryKey, int row) {
        // Removing a row here fires no event, whereas the platform's model tells plug-ins of a row
        // deletion through beforeDeleteRow and afterDeleteRow.
        getEntryEntity(entryKey).remove(row);
        changed = true;
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        changed = true;
    }

    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }
}
