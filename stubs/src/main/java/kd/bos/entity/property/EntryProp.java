// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends FieldProp {
    public final DynamicObjectType _collectionItemPropertyType;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, "entry", null, null);
        this._collectionItemPropertyType = itemType;
    }
}
