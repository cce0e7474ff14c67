/*
 * Asks the user for a fixed set of runtime permissions and reports the outcome once through
 * RequestCallback. requestWithRationale either calls the system prompt or, when a missing
 * permission was earlier marked "never ask", shows a dialog that leads to the app settings screen.
 * The activity must pass its permission result to onRequestPermissionsResult, which records newly
 * blocked permissions in shared preferences and then fires the callback. The set of blocked
 * permissions is cached in a static field shared by all instances.
 */
package com.norvevio.quickcontact.permission;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvevio.quickcontact.R;

import java.util.HashSet;

public class PermissionRequester {
    private String[] permissions;
    private AlertDialog dialog;
    private RequestCallback callback;
    private String neverAskKey = "NEVER_ASK_PERMISSIONS";
    /**
     * Loaded lazily from the "APP_PREF" file on first use and then kept in memory for all
     * instances.
     */
    private static HashSet<String> neverAskPermissions;

    public PermissionRequester(String[] permissions, RequestCallback callback) {
        this.callback = callback;
        this.permissions = permissions;
    }


    /**
     * Copies the stored set into a new HashSet because the set returned by getStringSet must not
     * be modified.
     */
    private boolean hasNeverAsked(Activity activity, String[] permissions) {
        if (neverAskPermissions == null) {
            neverAskPermissions = new HashSet<>(activity.getApplicationContext()
                    .getSharedPreferences("APP_PREF", Context.MODE_PRIVATE)
                    .getStringSet(neverAskKey, new HashSet<String>()));
        }
        for (String permission : permissions) {
            if (neverAskPermissions.contains(permission))
                return true;
        }
        return false;
    }

    /**
     * The callback is cleared after firing, so at most one of onGranted or onDenied is delivered
     * per callback.
     */
    private void notifyGranted() {
        if (callback == null)
            return;
        callback.onGranted();
        callback = null;
    }

    /**
     * A permission that is still denied and for which shouldShowRequestPermissionRationale returns
     * false after a denial is treated as blocked by the user; such permissions are added and
     * written synchronously with commit.
     */
    private void markNeverAsk(Activity activity, String[] permissions) {
        SharedPreferences sharedPreferences = activity.getApplicationContext().
                getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
        if (neverAskPermissions == null) {
            neverAskPermissions = new HashSet<>(sharedPreferences
                    .getStringSet(neverAskKey, new HashSet<String>()));
        }
        boolean changed = false;
        for (String permission : permissions) {
            if (neverAskPermissions.contains(permission) ||
                    activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            if (!activity.shouldShowRequestPermissionRationale(permission)) {
                neverAskPermissions.add(permission);
                changed = true;
            }
        }

        if (changed) {
            sharedPreferences.edit().putStringSet(neverAskKey, neverAskPermissions).commit();
        }
    }


    private void notifyDenied() {
        if (callback == null)
            return;
        callback.onDenied();
        callback = null;
    }

    /**
     * Clearing the callback first means a later cancel or result delivers nothing.
     */
    public void dismissDialog() {
        callback = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * The callback is notified before dismissDialog, which would otherwise null it and swallow the
     * result.
     */
    public void onRequestPermissionsResult(Activity activity,
                                           int requestCode, String[] permissions, int[] grantResults) {

        // An empty results array counts as not granted, so an interrupted request is reported as
        // denied.
        if (PermissionUtil.allGranted(grantResults)) {
            notifyGranted();
        } else {
            markNeverAsk(activity, permissions);
            notifyDenied();
        }
        dismissDialog();
    }


    public boolean hasPermissions(Activity activity) {
        return PermissionUtil.hasAllPermissions(activity, permissions);
    }

    public void requestWithRationale(final Activity activity) {
        // A null result means nothing is missing or the device is below M, which goes straight to
        // notifyGranted.
        String[] permissions = PermissionUtil.getMissingPermissions(activity, this.permissions);
        if (permissions != null && permissions.length != 0) {
            // Any single blocked permission in the missing set is enough to show the settings
            // dialog instead of the system prompt.
            if (hasNeverAsked(activity, permissions)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.permission_description_main_sub);

                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                LayoutInflater inflater = LayoutInflater.from(activity);

                String addedLabels = "";
                int itemCount = 0;
                for (String permission : permissions) {
                    View packageItem = inflater.inflate(R.layout.permission_runtime_package_item, null);

                    ImageView packageImage = (ImageView) packageItem.findViewById(R.id.runtime_permission_pakage_image);
                    TextView packageText = (TextView) packageItem.findViewById(R.id.runtime_permission_pakage_name);

                    String name = PermissionUtil.getPermissionLabel(activity.getBaseContext(), permission);

                    int icon = PermissionUtil.getPermissionIcon(activity.getBaseContext(), permission);
                    // Permissions whose group has no icon, including those whose lookup failed,
                    // get no row in the dialog.
                    if (icon == 0) {
                        continue;
                    }

                    Drawable drawable = activity.getDrawable(icon);

                    int size = (int) activity.getResources().getDimension(R.dimen.permission_popup_image_size);
                    drawable.setBounds(0, 0, size, size);


                    packageImage.setImageDrawable(drawable);
                    packageText.setText(name);

                    // Permissions in the same group share a label, so a label already contained in
                    // the concatenated string is skipped and each group is listed once.
                    if (name == null || addedLabels.contains(name)) {
                        continue;
                    }

                    addedLabels = addedLabels.concat(name);
                    if (icon != 0) {
                        linearLayout.addView(packageItem);
                        itemCount++;
                    }

                }
                // The bottom spacer is added only when more than one row was shown.
                if (itemCount > 1) {
                    View space = new View(activity);
                    space.setLayoutParams(new ActionBar.LayoutParams
                            (ActionBar.LayoutParams.MATCH_PARENT,
                                    activity.getResources().
                                            getDimensionPixelSize(R.dimen.winset_dialog_body_text_margin_bottom)));
                    linearLayout.addView(space);
                }
                builder.setView(linearLayout);
                // Cancel is the path that reports denial; the negative button calls cancel to
                // reach it.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        dialog.dismiss();
                        notifyDenied();
                    }
                });
                builder.setNegativeButton(R.string.cancel_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                    }
                });
                // Opening settings does not notify the callback; the permission state has to be
                // checked again when the user returns.
                builder.setPositiveButton(R.string.account_settings_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                });

                // Clears the reference so dismissDialog does not act on a dialog that is already
                // gone.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        PermissionRequester.this.dialog = null;
                    }
                });

                // Back presses and outside taps do not cancel, so only the two buttons end the
                // dialog.
                builder.setCancelable(false);
                dialog = builder.create();
                dialog.show();
            } else {
                // Request code 0; the result arrives in the activity, which must forward it to
                // onRequestPermissionsResult.
                activity.requestPermissions(permissions, 0);
            }
        } else {
            notifyGranted();
        }

    }

    public interface RequestCallback {
        void onGranted();

        void onDenied();
    }
}
