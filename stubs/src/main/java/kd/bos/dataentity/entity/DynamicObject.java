// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

/**
 * A row of a type. A reference field holds the referenced id and reads back the referenced row
 * from the store; an entry field holds a collection of rows.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (FieldProp prop : type.getProperties().values()) {
            values.put(prop.getName(), prop instanceof EntryProp
                ? new DynamicObjectCollection(((EntryProp) prop)._collectionItemPropertyType)
                : convert(prop, prop.getDefaultValue()));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String key) {
        FieldProp prop = type.getProperty(key);
        if (prop == null) {
            int dot = key.indexOf('.');
            if (dot < 0) {
                throw new IllegalArgumentException(type.getName() + " has no property " + key);
            }
            Object head = get(key.substring(0, dot));
            return head == null ? null : ((DynamicObject) head).get(key.substring(dot + 1));
        }
        Object value = values.get(key);
        if ("ref".equals(prop.getKind())) {
            return value == null ? null : Store.find(prop.getRefEntity(), (Long) value);
        }
        return value;
    }

    /** The stored value: the id for a reference. */
    public Object getRaw(String key) {
        return values.get(property(key).getName());
    }

    public void set(String key, Object value) {
        FieldProp prop = property(key);
        values.put(key, prop instanceof EntryProp ? value : convert(prop, value));
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        return toLong(get(key));
    }

    public boolean getBoolean(String key) {
        return toBoolean(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    /** A deep copy: entries are copied row by row. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    rows.add(row.copy());
                }
            } else {
                copy.values.put(e.getKey(), e.getValue());
            }
        }
        return copy;
    }

    private FieldProp property(String key) {
        FieldProp prop = type.getProperty(key);
        if (prop == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + key);
        }
        return prop;
    }

    private static Object convert(FieldProp prop, Object value) {
        switch (prop.getKind()) {
            case "boolean":
                return toBoolean(value);
            case "integer":
                return (int) toLong(value);
            case "long":
                return toLong(value);
            case "decimal":
                return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
            case "date":
                return toDate(value);
            case "ref":
                long id = toLong(value);
                return id == 0L ? null : id;
            default:
                return value == null ? null : value.toString();
        }
    }

    private static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || "".equals(value) ? 0L : Long.parseLong(value.toString().trim());
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    private static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        Map<String, Object> shown = new LinkedHashMap<>(values);
        shown.replaceAll((k, v) -> v instanceof Date ? Store.text(v) : v);
        return shown.toString();
    }
}
