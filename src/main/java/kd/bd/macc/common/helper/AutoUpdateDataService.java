package kd.bd.macc.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据升级：为旧数据补齐计算维度key（成本BOM的表头、产品行、组件行，成本工艺路线的表头）
 */
public class AutoUpdateDataService {
    private static final Log logger = LogFactory.getLog(AutoUpdateDataService.class);

    /**
     * @param type costbom 或 router
     * @return 升级是否成功
     */
    public static Boolean updateDataResult(String type) {
        try {
            boolean bom = "costbom".equals(type);
            DynamicObject[] rows = BusinessDataServiceHelper.load(bom ? "cad_costbom" : "cad_router", "id", null);
            for (DynamicObject row : rows) {
                fill(row, "keycol", row.get("material.masterid"), row.get("auxproperty.id"), bom ? row.get("configuredcode.id") : null);
                if (bom) {
                    for (DynamicObject cop : row.getDynamicObjectCollection("copentry")) {
                        fill(cop, "copentrykeycol", cop.get("copentrymaterial.masterid"), cop.get("copentryauxproperty.id"), row.get("configuredcode.id"));
                    }
                    for (DynamicObject entry : row.getDynamicObjectCollection("entry")) {
                        fill(entry, "entrykeycol", entry.get("entrymaterial.masterid"), entry.get("entryauxproperty.id"), entry.get("entryconfiguredcode.id"));
                    }
                }
            }
            SaveServiceHelper.update(rows);
            return true;
        } catch (RuntimeException e) {
            logger.error("数据升级失败：", e);
            return false;
        }
    }

    private static void fill(DynamicObject row, String keyField, Object material, Object auxproperty, Object configuredcode) {
        if (!CadEmptyUtils.isEmpty(row.getString(keyField))) {
            return;
        }
        Map<String, Object> values = new HashMap<>(4);
        values.put("material", material);
        values.put("auxproperty", auxproperty);
        values.put("configuredcode", configuredcode);
        row.set(keyField, CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true).getKeycol());
    }
}
