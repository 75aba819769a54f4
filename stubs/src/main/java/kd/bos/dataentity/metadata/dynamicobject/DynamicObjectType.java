// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.FieldProp;

public class DynamicObjectType {
    private final String name;
    private final Map<String, FieldProp> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        addProperty(new FieldProp("id", "long", null, null));
    }

    public String getName() {
        return name;
    }

    public void addProperty(FieldProp prop) {
        properties.put(prop.getName(), prop);
    }

    public Map<String, FieldProp> getProperties() {
        return properties;
    }

    public FieldProp getProperty(String name) {
        return properties.get(name);
    }
}
