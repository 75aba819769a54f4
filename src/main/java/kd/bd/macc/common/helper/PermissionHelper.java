/*
 * Passes a user, entity and permission item straight to PermissionServiceHelper.checkPermission
 * and returns its answer.
 */
package kd.bd.macc.common.helper;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限工具
 */
public class PermissionHelper {
    /**
     * 用户是否有业务对象的该权限项
     */
    public static boolean isPermItemPermission(long userId, String entityNumber, String permItemId) {
        return PermissionServiceHelper.checkPermission(userId, entityNumber, permItemId);
    }
}
