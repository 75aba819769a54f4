/*
 * Keeps an auxiliary property only when the material's auxptyaffectcost flag is true; a null
 * material or a false flag gives null.
 */
package kd.bd.macc.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计算维度工具
 */
public class CalcDimenHelper {
    /**
     * 物料的辅助属性影响成本时保留辅助属性，否则为空
     */
    public static Object getAffectAuxpty(Object material, Object auxproperty) {
        return material != null && ((DynamicObject) material).getBoolean("auxptyaffectcost") ? auxproperty : null;
    }
}
