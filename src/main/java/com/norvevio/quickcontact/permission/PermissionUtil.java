/*
 * Static helpers for runtime permissions: checking one or all permissions, listing the missing
 * ones, reading grant results and looking up a permission group's label and icon through
 * PackageManager. Below Android M every check reports the permissions as granted, since
 * permissions are granted at install there.
 */
package com.norvevio.quickcontact.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public class PermissionUtil {

    /**
     * Contacts read access and direct calling, the permissions the app needs to list and call
     * contacts.
     */
    public static final String REQUIRED_PERMISSIONS[] = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,
    };

    /**
     * A null context is logged and counts as not granted on M and later.
     */
    public static boolean hasPermission(Context context, String permission){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }

        if(context != null){
            if (context.checkSelfPermission(permission)== PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }

        }else{
            Log.i("PermissionUtil", " context is null in hasPermission");
        }

        return false;
    }


    /**
     * Stops at the first missing permission; an empty array counts as all granted.
     */
    public static boolean hasAllPermissions(Context context, String[] permissions){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }

        for (String permission : permissions) {
            if(!hasPermission(context, permission)){
                return false;
            }
        }

        return true;
    }



    /**
     * An empty array returns false, so a request cut short is not mistaken for a grant.
     */
    public static boolean allGranted(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the permissions that are not granted yet.
     *
     * @param activity    The activity context.
     * @param permissions The requested permissions.
     * @return The missing permissions, or null if none are missing or the SDK is below M.
     */
    public static String[] getMissingPermissions(Activity activity, String permissions[]) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        ArrayList<String> missingList = new ArrayList<>();
        for (String p : permissions) {
            if (!hasPermission(activity, p)) {
                missingList.add(p);
            }
        }
        if (missingList.size() == 0) {
            return null;
        }
        return missingList.toArray(new String[missingList.size()]);
    }

    /**
     * Returns the label of the permission's group, not of the permission itself; a group without a
     * label resource, or a permission or group that cannot be found, gives null.
     */
    public static String getPermissionLabel(Context context, String permission) {
        try {
            PackageManager manager = context.getPackageManager();
            PermissionInfo permissionInfo= manager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            PermissionGroupInfo groupInfo= manager.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
            return groupInfo.labelRes == 0 ? null : context.getResources().getString(groupInfo.labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the group's icon resource, or 0 when the permission or group is not found; callers
     * treat 0 as no icon.
     */
    public static int getPermissionIcon(Context context, String permission) {
        int icon = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PermissionInfo permissionInfo= manager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            PermissionGroupInfo groupInfo= manager.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
            icon = groupInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }
}
