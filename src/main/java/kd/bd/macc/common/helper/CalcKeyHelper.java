/*
 * Joins dimension values into an underscore-separated key: material, auxproperty and
 * configuredcode come first, then any extra dimensions in the caller's order.
 */
package kd.bd.macc.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bd.macc.common.utils.CadEmptyUtils;

/**
 * 计算维度key：按固定顺序（物料、辅助属性、配置号，再加上额外维度）拼接维度值
 */
public class CalcKeyHelper {
    private static final List<String> DIMENSIONS = Arrays.asList("material", "auxproperty", "configuredcode");

    /**
     * @param values 维度值
     * @param extraDimensions 额外的维度，排在固定维度之后
     * @param keepEmpty true 时空维度记为0并保留位置，false 时略去
     */
    public static CalcKey getCalcKey(Map<String, Object> values, List<String> extraDimensions, boolean keepEmpty) {
        // Copied because the list from Arrays.asList cannot grow, so calling addAll on it would
        // throw.
        List<String> dimensions = new ArrayList<>(DIMENSIONS);
        dimensions.addAll(extraDimensions);
        StringBuilder key = new StringBuilder();
        for (String dimension : dimensions) {
            Object value = values.get(dimension);
            if (keepEmpty || !CadEmptyUtils.isEmpty(value)) {
                // An empty value (null, "", zero, empty collection) becomes "0" when it is kept.
                // With values {material: 3}, keepEmpty true gives "3_0_0" and false gives "3".
                key.append(key.length() == 0 ? "" : "_").append(CadEmptyUtils.isEmpty(value) ? "0" : value);
            }
        }
        return new CalcKey(key.toString());
    }

    public static class CalcKey {
        private final String keycol;

        public CalcKey(String keycol) {
            this.keycol = keycol;
        }

        public String getKeycol() {
            return keycol;
        }
    }
}
