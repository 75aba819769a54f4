package kd.bd.macc.common.utils;

import java.util.Collection;
import java.util.Map;

/**
 * 判空工具
 */
public class CadEmptyUtils {
    /**
     * null, an empty string, collection, map or array, and an id of 0 are empty.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            // A whitespace-only string is not empty.
            return ((String) value).isEmpty();
        }
        if (value instanceof Number) {
            // Any number truncating to 0 is empty; for example 0.5 gives longValue 0.
            return ((Number) value).longValue() == 0L;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Only object arrays are checked; primitive arrays never count as empty.
        return value instanceof Object[] && ((Object[]) value).length == 0;
    }
}
