/*
 * Hides every list column whose field key is in the given set; other columns keep their current
 * visibility.
 */
package kd.bd.macc.common.utils;

import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;

/**
 * 列表工具
 */
public class ListViewUtils {
    /**
     * 隐藏字段标识在hiddenKeys中的列表列
     */
    public static void hiddenListColumn(BeforeCreateListColumnsArgs args, Set<String> hiddenKeys) {
        for (IListColumn column : args.getListColumns()) {
            if (hiddenKeys.contains(column.getListFieldKey())) {
                column.setVisible(0);
            }
        }
    }
}
