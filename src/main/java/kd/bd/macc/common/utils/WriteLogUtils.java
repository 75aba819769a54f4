/*
 * Builds one operation-log map and hands it to the log service. The map holds the user id and org
 * id from the request context, plus the current time, entity, operation name and description.
 */
package kd.bd.macc.common.utils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.log.api.ILogService;

/**
 * 操作日志工具
 */
public class WriteLogUtils {
    /**
     * 记录一条操作日志：操作人、组织、时间、业务对象、操作名称、描述
     */
    public static void writeLog(ILogService logService, RequestContext ctx, String opName, String description, String entityNumber) {
        // LinkedHashMap keeps the fields in insertion order.
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("user", ctx.getCurrUserId());
        log.put("org", ctx.getOrgId());
        log.put("time", new Date());
        log.put("entity", entityNumber);
        log.put("opname", opName);
        log.put("description", description);
        logService.addLog(log);
    }
}
