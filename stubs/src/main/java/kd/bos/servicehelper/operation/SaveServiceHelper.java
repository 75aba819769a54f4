// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Store.save(objects);
        return objects;
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] objects) {
        return save(objects);
    }

    public static void update(DynamicObject[] objects) {
        Store.save(objects);
    }
}
