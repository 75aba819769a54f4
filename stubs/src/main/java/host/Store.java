// Stand-in of the host platform, for running the plug-ins here.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

/** The in-memory store: entity number, then id, then the stored row. Reads hand out copies. */
public final class Store {
    private static Map<String, Map<Long, DynamicObject>> data = new LinkedHashMap<>();
    private static final Map<String, Long> LAST_IDS = new HashMap<>();

    private Store() {
    }

    public static synchronized void clear() {
        data = new LinkedHashMap<>();
        LAST_IDS.clear();
    }

    /** Loads a data file: { "entity": [ { "id": 1, "field": value, "ref": 2, "entry": [ {...} ] } ] }. */
    public static synchronized void load(InputStream in) throws IOException {
        new ObjectMapper().readTree(in).fields().forEachRemaining(e -> {
            DynamicObjectType type = Schema.type(e.getKey());
            List<DynamicObject> rows = new ArrayList<>();
            e.getValue().forEach(node -> rows.add(fromJson(type, node)));
            save(rows.toArray(new DynamicObject[0]));
        });
    }

    private static DynamicObject fromJson(DynamicObjectType type, JsonNode node) {
        DynamicObject row = new DynamicObject(type);
        node.fields().forEachRemaining(f -> {
            FieldProp prop = type.getProperty(f.getKey());
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(f.getKey());
                f.getValue().forEach(r -> rows.add(fromJson(((EntryProp) prop)._collectionItemPropertyType, r)));
            } else {
                JsonNode v = f.getValue();
                row.set(f.getKey(), v.isNull() ? null : v.isIntegralNumber() ? (Object) v.asLong()
                    : v.isNumber() ? v.decimalValue() : v.isBoolean() ? (Object) v.asBoolean() : v.asText());
            }
        });
        return row;
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject row = rows(entity).get(toId(id));
        return row == null ? null : row.copy();
    }

    /** Copies of the rows that match every filter, in the given order ("a asc, b desc"). */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows(entity).values()) {
            if (matches(filters, path -> values(row, path))) {
                result.add(row.copy());
            }
        }
        sort(result, orderBy);
        return result;
    }

    /**
     * Flat rows holding the selected columns ("path" or "path alias"): a reference column holds
     * its id, and a column inside an entry gives one row per entry row.
     */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectType main = Schema.type(entity);
        List<String[]> columns = new ArrayList<>();
        String entry = null;
        DynamicObjectType flat = new DynamicObjectType(entity);
        for (String field : fields.split(",")) {
            String[] words = field.trim().split("\\s+");
            String path = words[0];
            String alias = words[words.length - 1];
            columns.add(new String[] {path, alias});
            FieldProp head = property(main, path.split("\\.")[0]);
            if (head instanceof EntryProp) {
                entry = head.getName();
            }
            FieldProp leaf = leaf(main, path);
            flat.addProperty(new FieldProp(alias, "ref".equals(leaf.getKind()) ? "long" : leaf.getKind(), null, null));
        }
        List<DynamicObject> mains = new ArrayList<>(rows(entity).values());
        sort(mains, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(flat);
        for (DynamicObject row : mains) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(row.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                String prefix = entry + ".";
                Function<String, List<Object>> valuesOf = path -> entryRow != null && path.startsWith(prefix)
                    ? values(entryRow, path.substring(prefix.length())) : values(row, path);
                if (matches(filters, valuesOf)) {
                    DynamicObject out = result.addNew();
                    for (String[] column : columns) {
                        List<Object> values = valuesOf.apply(column[0]);
                        out.set(column[1], values.isEmpty() ? null : values.get(0));
                    }
                }
            }
        }
        return result;
    }

    /** Stores copies of the rows; a row or entry row with id 0 gets the next id of its entity. */
    public static synchronized void save(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            String entity = object.getDataEntityType().getName();
            assignIds(entity, object);
            rows(entity).put((Long) object.getPkValue(), object.copy());
        }
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> doomed = select(entity, filters, null);
        doomed.forEach(row -> rows(entity).remove((Long) row.getPkValue()));
        return doomed.size();
    }

    /** A transaction: a rollback gives the store back as it is now. */
    public static synchronized TXHandle begin() {
        // A rollback swaps in this copy of the whole store, so it also drops saves made outside
        // the handle after begin, unlike a database transaction, which undoes only its own writes.
        Map<String, Map<Long, DynamicObject>> saved = new LinkedHashMap<>();
        data.forEach((entity, rows) -> {
            Map<Long, DynamicObject> copy = new LinkedHashMap<>();
            rows.forEach((id, row) -> copy.put(id, row.copy()));
            saved.put(entity, copy);
        });
        return new TXHandle(() -> {
            synchronized (Store.class) {
                data = saved;
            }
        });
    }

    /** Every value the path reaches: references are followed, entries give one value per row. */
    public static List<Object> values(DynamicObject row, String path) {
        List<Object> out = new ArrayList<>();
        collect(row, path, out);
        return out;
    }

    private static void collect(DynamicObject row, String path, List<Object> out) {
        if (row == null) {
            out.add(null);
            return;
        }
        DynamicObjectType type = row.getDataEntityType();
        FieldProp whole = type.getProperty(path);
        if (whole != null && !(whole instanceof EntryProp)) {
            out.add(row.getRaw(path));
            return;
        }
        int dot = path.indexOf('.');
        FieldProp head = property(type, dot < 0 ? path : path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (dot < 0) {
            throw new IllegalArgumentException("entry " + path + " is not a value");
        } else if (head instanceof EntryProp) {
            row.getDynamicObjectCollection(head.getName()).forEach(r -> collect(r, rest, out));
        } else if ("id".equals(rest)) {
            out.add(row.getRaw(head.getName()));
        } else {
            collect(row.getDynamicObject(head.getName()), rest, out);
        }
    }

    private static FieldProp leaf(DynamicObjectType type, String path) {
        String[] parts = path.split("\\.");
        FieldProp prop = property(type, parts[0]);
        for (int i = 1; i < parts.length; i++) {
            DynamicObjectType next = prop instanceof EntryProp ? ((EntryProp) prop)._collectionItemPropertyType : Schema.type(prop.getRefEntity());
            prop = property(next, parts[i]);
        }
        return prop;
    }

    private static FieldProp property(DynamicObjectType type, String name) {
        FieldProp prop = type.getProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return prop;
    }

    private static boolean matches(QFilter[] filters, Function<String, List<Object>> valuesOf) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(valuesOf)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Sorts by "a asc, b desc"; keys the rows' type lacks are passed over. */
    static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty() || rows.isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        DynamicObjectType type = rows.get(0).getDataEntityType();
        for (String key : orderBy.split(",")) {
            String[] words = key.trim().split("\\s+");
            if (type.getProperty(words[0].split("\\.")[0]) == null) {
                continue;
            }
            Comparator<DynamicObject> next = (a, b) -> compare(values(a, words[0]).get(0), values(b, words[0]).get(0));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        if (order != null) {
            rows.sort(order);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date || a instanceof Boolean) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static void assignIds(String key, DynamicObject row) {
        long id = row.getLong("id");
        if (id == 0L) {
            id = LAST_IDS.getOrDefault(key, 0L) + 1;
            row.set("id", id);
        }
        LAST_IDS.merge(key, id, Math::max);
        for (FieldProp prop : row.getDataEntityType().getProperties().values()) {
            if (prop instanceof EntryProp) {
                for (DynamicObject entryRow : row.getDynamicObjectCollection(prop.getName())) {
                    assignIds(key + "." + prop.getName(), entryRow);
                }
            }
        }
    }

    private static Map<Long, DynamicObject> rows(String entity) {
        Schema.type(entity);
        return data.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static Long toId(Object id) {
        if (id instanceof DynamicObject) {
            return toId(((DynamicObject) id).getPkValue());
        }
        return id instanceof Number ? ((Number) id).longValue() : id == null || id.toString().isEmpty() ? 0L : Long.valueOf(id.toString());
    }

    /** A value as the console prints it: dates as yyyy-MM-dd HH:mm:ss. */
    public static String text(Object value) {
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) : String.valueOf(value);
    }

    /** The rows of an entity as lines, for the console's dump. */
    public static synchronized List<String> dump(String entity) {
        List<String> lines = new ArrayList<>();
        rows(entity).values().forEach(row -> lines.add(row.toString()));
        return lines;
    }
}
