// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field of an entity: its kind ("text", "boolean", "integer", "long", "decimal", "date", "ref", "entry"). */
public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    private final String defaultValue;

    public FieldProp(String name, String kind, String refEntity, String defaultValue) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
