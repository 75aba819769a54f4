// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** submit sets status B, audit C, unaudit A, and the rows are saved. */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        String status = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C" : "unaudit".equals(operationKey) ? "A" : null;
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject row = Store.find(entityNumber, pk);
            if (row != null && status != null) {
                row.set("status", status);
                Store.save(row);
                result.getSuccessPkIds().add(row.getPkValue());
            }
        }
        result.setSuccess(!result.getSuccessPkIds().isEmpty());
        return result;
    }
}
