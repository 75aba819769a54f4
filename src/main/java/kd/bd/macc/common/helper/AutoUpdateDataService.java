/*
 * Backfills calculation-dimension keys on existing cost BOMs or cost routes. updateDataResult
 * loads one entity's rows with a null filter and runs fillKeys on each with resave false, so only
 * blank keys are computed. It then saves all rows in one update. fillKeys covers the header and,
 * for BOMs, the product (copentry) and component (entry) rows. Each goes through fill, which hands
 * material, auxproperty and configuredcode to CalcKeyHelper.
 */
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
                fillKeys(row, bom, false);
            }
            // Rows are saved only after all of them are filled. A RuntimeException from load, fill
            // or update is logged and returned as false.
            SaveServiceHelper.update(rows);
            return true;
        } catch (RuntimeException e) {
            logger.error("数据升级失败：", e);
            return false;
        }
    }

    /**
     * 按保存时的规则计算成本BOM（bom）或成本工艺路线的维度key：成本BOM的辅助属性仅在影响成本时计入
     * @param resave true 时如同保存：重算全部key，并清空成本BOM中不影响成本的辅助属性；false 时只补齐缺少的key
     */
    public static void fillKeys(DynamicObject row, boolean bom, boolean resave) {
        // A route header passes a null configured code and affectOnly false, so its auxiliary
        // property always counts. A route on material masterid 3 with no auxiliary property gets
        // "3_0_0".
        fill(row, "keycol", "material", "auxproperty", bom ? row.get("configuredcode.id") : null, bom, resave);
        if (bom) {
            for (DynamicObject cop : row.getDynamicObjectCollection("copentry")) {
                fill(cop, "copentrykeycol", "copentrymaterial", "copentryauxproperty", row.get("configuredcode.id"), true, resave);
            }
            for (DynamicObject entry : row.getDynamicObjectCollection("entry")) {
                fill(entry, "entrykeycol", "entrymaterial", "entryauxproperty", entry.get("entryconfiguredcode.id"), true, resave);
            }
        }
    }

    private static void fill(DynamicObject row, String keyField, String materialField, String auxField, Object configuredcode,
                             boolean affectOnly, boolean resave) {
        if (!resave && !CadEmptyUtils.isEmpty(row.getString(keyField))) {
            return;
        }
        Object auxproperty = row.get(auxField);
        if (affectOnly) {
            auxproperty = CalcDimenHelper.getAffectAuxpty(row.get(materialField), auxproperty);
            if (resave) {
                // Only a resave writes the cleared auxiliary property back. A backfill leaves the
                // stored value alone and just keeps it out of the key.
                row.set(auxField, auxproperty);
            }
        }
        Map<String, Object> values = new HashMap<>(4);
        values.put("material", row.get(materialField + ".masterid"));
        values.put("auxproperty", auxproperty == null ? null : ((DynamicObject) auxproperty).getPkValue());
        values.put("configuredcode", configuredcode);
        // keepEmpty true keeps all three positions. A component on material masterid 2, whose
        // material does not let its auxiliary property affect cost, yields "2_0_0".
        row.set(keyField, CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true).getKeycol());
    }
}
