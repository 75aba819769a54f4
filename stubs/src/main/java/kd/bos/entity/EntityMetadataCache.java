// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.entity;

import host.Schema;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Schema.type(entityNumber);
    }
}
