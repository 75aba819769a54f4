// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.service;

import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.ILogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ServiceFactory {
    /** The log service writes each entry as a row of the host entity bos_log. */
    private static final ILogService LOG_SERVICE = entry -> {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_log");
        for (Map.Entry<String, Object> e : entry.entrySet()) {
            row.set(e.getKey(), e.getValue());
        }
        Store.save(row);
    };

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) LOG_SERVICE;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
