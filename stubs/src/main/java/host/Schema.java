// Stand-in of the host platform, for running the plug-ins here.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

/**
 * The schema: the project's metadata.json and the host's host-metadata.json, read from the
 * class path. Key = entity or form number; value = its fields, plug-ins, list columns and filters.
 */
public final class Schema {
    private static final String[] BASIC = {"text", "boolean", "integer", "long", "decimal", "date"};
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, JsonNode> FORMS = new HashMap<>();

    private Schema() {
    }

    public static synchronized MainEntityType type(String number) {
        load();
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            throw new IllegalArgumentException("no entity or form " + number + " in the schema");
        }
        return type;
    }

    public static List<String> list(String number, String key) {
        type(number);
        List<String> values = new ArrayList<>();
        FORMS.get(number).path(key).forEach(v -> values.add(v.asText()));
        return values;
    }

    public static String text(String number, String key) {
        type(number);
        JsonNode node = FORMS.get(number).get(key);
        return node == null ? null : node.asText();
    }

    /** The kinds of the form's extra controls, by key. */
    public static Map<String, String> controls(String number) {
        type(number);
        Map<String, String> controls = new HashMap<>();
        FORMS.get(number).path("controls").fields().forEachRemaining(e -> controls.put(e.getKey(), e.getValue().asText()));
        return controls;
    }

    private static void load() {
        if (!TYPES.isEmpty()) {
            return;
        }
        for (String resource : new String[] {"/metadata.json", "/host-metadata.json"}) {
            try (InputStream in = Schema.class.getResourceAsStream(resource)) {
                Iterator<Map.Entry<String, JsonNode>> it = new ObjectMapper().readTree(in).fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> e = it.next();
                    if (!e.getValue().isObject()) {
                        continue;
                    }
                    MainEntityType type = new MainEntityType(e.getKey());
                    addFields(type, e.getValue().path("fields"));
                    TYPES.put(e.getKey(), type);
                    FORMS.put(e.getKey(), e.getValue());
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + resource, e);
            }
        }
        for (MainEntityType type : TYPES.values()) {
            check(type);
        }
    }

    private static void addFields(DynamicObjectType type, JsonNode fields) {
        fields.fields().forEachRemaining(f -> {
            if (f.getValue().isObject()) {
                DynamicObjectType rowType = new DynamicObjectType(f.getKey());
                addFields(rowType, f.getValue());
                type.addProperty(new EntryProp(f.getKey(), rowType));
                return;
            }
            String[] spec = f.getValue().asText().split("=", 2);
            String kind = spec[0];
            boolean basic = false;
            for (String b : BASIC) {
                basic |= b.equals(kind);
            }
            type.addProperty(new FieldProp(f.getKey(), basic ? kind : "ref", basic ? null : kind, spec.length > 1 ? spec[1] : null));
        });
    }

    private static void check(DynamicObjectType type) {
        for (FieldProp prop : type.getProperties().values()) {
            if (prop instanceof EntryProp) {
                check(((EntryProp) prop)._collectionItemPropertyType);
            } else if (prop.getRefEntity() != null && !TYPES.containsKey(prop.getRefEntity())) {
                throw new IllegalStateException(type.getName() + "." + prop.getName() + " refers to unknown " + prop.getRefEntity());
            }
        }
    }

    static List<String> numbers() {
        load();
        List<String> numbers = new ArrayList<>(TYPES.keySet());
        Collections.sort(numbers);
        return numbers;
    }
}
