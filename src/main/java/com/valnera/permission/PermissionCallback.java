/*
 * Holds the broadcast action names and extra keys PermissionActivity uses to report results, each
 * sent only to this app's package. The three setting actions carry a boolean state extra, true
 * when the setting was found enabled and false otherwise. ACTION_PERMISSION_OPEN is sent only for
 * granted permissions and carries the permission string.
 */
package com.valnera.permission;

public class PermissionCallback {
    /**
     * GPS是否开启检测action
     */
    public static final String ACTION_GPS_OPEN = "com.valnera.permission.action.GPS_OPEN";
    /**
     * GPS是否开启检测intent extra状态
     */
    public static final String EXTRA_GPS_STATE = "com.valnera.permission.extra.GPS_STATE";

    /**
     * 所有文件访问权限是否开启检测action
     */
    public static final String ACTION_ALL_FILE_ACCESS_OPEN = "com.valnera.permission.action.ALL_FILE_ACCESS_OPEN";
    /**
     * 所有文件访问权限是否开启检测intent extra状态
     */
    public static final String EXTRA_ALL_FILE_ACCESS_STATE = "com.valnera.permission.extra.ALL_FILE_ACCESS_STATE";

    /**
     * 悬浮窗权限是否开启检测action
     */
    public static final String ACTION_SYSTEM_ALERT_WINDOW_OPEN = "com.valnera.permission.action.SYSTEM_ALERT_WINDOW_OPEN";
    /**
     * 悬浮窗权限是否开启检测intent extra状态
     */
    public static final String EXTRA_SYSTEM_ALERT_WINDOW_STATE = "com.valnera.permission.extra.SYSTEM_ALERT_WINDOW_STATE";

    /**
     * 权限申请结果action
     */
    public static final String ACTION_PERMISSION_OPEN = "com.valnera.permission.action.PERMISSION_OPEN";
    /**
     * 权限申请结果intent extra状态
     */
    public static final String EXTRA_PERMISSION = "com.valnera.permission.extra.PERMISSION";
    
    
}
