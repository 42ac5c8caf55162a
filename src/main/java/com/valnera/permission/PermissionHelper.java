/*
 * Static checks of permission and device-setting state, used by PermissionActivity's result
 * handlers. The overlay check combines an app-op lookup by reflection with a manufacturer-specific
 * background-display check.
 */
package com.valnera.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    /**
     * 检查权限
     * @param permissions
     * @return 未拥有的权限列表
     */
    public static List<String> checkPermissions(Context context, String[] permissions) {
        // Below Android M the list stays empty, since permissions there are granted at install
        // time.
        List <String> needRequestPermissionList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission:permissions) {
                if (ActivityCompat.checkSelfPermission(context,permission) == PackageManager.PERMISSION_DENIED) {
                    needRequestPermissionList.add(permission);
                }
            }
        }

        return needRequestPermissionList;
    }

    /**
     * 检查权限
     * @param permission
     * @return true表示已获得权限
     */
    public static boolean checkPermission(Context context, String permission) {
        // Below Android M this always reports granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context,permission) == PackageManager.PERMISSION_DENIED) {
                return false;
            }else {
                return true;
            }
        }

        return true;
    }

    /**
     * 检查gps是否已经开启
     */
    public static boolean checkGPS(Context context) {
        LocationManager locMag = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; network location being on does not count.
        return locMag.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * @return true表示需要申请所有文件访问权限
     */
    public static boolean checkNeedAllFileAccess(Context context) {
        // Before Android R there is no all-files permission to request, so false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return  !Environment.isExternalStorageManager();
        }

        return false;
    }

    //后台弹出界面权限
    private static boolean checkDisplayWindowInBackground(Context context) {
        // For the first manufacturer value, a hidden checkOp overload is called by reflection, and
        // only MODE_ALLOWED counts; any exception gives false.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (manufacturer.equals("xiaomi")) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int check = (int) AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class).invoke(appOpsManager,
                        10021, Binder.getCallingUid(), context.getApplicationContext().getPackageName());
                return check == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                return false;
            }
        } else if (manufacturer.equals("vivo")) {
            // For the second manufacturer value, a provider row for this package is read:
            // currentstate 1 gives false, any other value or no row gives true, and a null cursor
            // or an exception falls through to true.
            String packageName = context.getPackageName();
            Uri uri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/start_bg_activity");
            String selection = "pkgname = ?";
            String[] selectionArgs = new String[]{packageName};
            try {
                Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int currentState = cursor.getInt(cursor.getColumnIndexOrThrow("currentstate"));
                        cursor.close();
                        return currentState != 1;
                    }
                    cursor.close();

                    return true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Other manufacturers, and unreadable provider results, count as allowed.
        return true;
    }
    
    /**
     * True only when the overlay app-op is MODE_ALLOWED and the background check passes; any
     * exception from the reflective call gives false.
     */
    public static boolean checkDisplayPopUpWindow(Context context) {
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int check = (int) AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class).invoke(appOpsManager,
                    24, Binder.getCallingUid(), context.getApplicationContext().getPackageName());

            boolean allowdDisplayPopUpWindowInBackground = checkDisplayWindowInBackground(context);

            return check == AppOpsManager.MODE_ALLOWED && allowdDisplayPopUpWindowInBackground;
        } catch (Exception e) {
        }

        return false;
    }
}
