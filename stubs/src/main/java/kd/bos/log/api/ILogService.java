// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.log.api;

import java.util.Map;

/** Keeps operation-log entries (field name to value). */
public interface ILogService {
    void addLog(Map<String, Object> entry);
}
