/*
 * Main screen with the on/off switch for the floating panel, plus entries for settings, the
 * privacy page, the store listing and the developer page. The overlay permission comes first:
 * without it onCreate requests it and stops, and onResume finishes the setup once it is granted.
 * Each switch change is saved to FloatingPreferences and sent to FloatingCmdIntentService as a
 * "type" extra, 1004 to show the panel and 1003 to turn it off. A PermissionRequester handles the
 * runtime permissions and is dropped once they are held or answered.
 */
package com.norvevio.quickcontact;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;

import com.norvevio.quickcontact.permission.overlay.OverlayPermission;
import com.norvevio.quickcontact.permission.PermissionRequester;
import com.norvevio.quickcontact.permission.PermissionUtil;
import com.norvevio.quickcontact.settings2.FloatingPreferences;
import com.norvevio.quickcontact.util.AdViewLoader;
import com.norvevio.quickcontact.util.ItemLauncher;
import com.google.android.gms.ads.AdView;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private SwitchCompat onOffSwitch;
    private PermissionRequester permissionRequest;

    private void openMarketPage(String packageName) {
        try {
            // The market scheme opens the store app; when no activity can handle it, the same id
            // is opened as a web page instead.
            Uri uri = Uri.parse("market://details?id=" + packageName);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void openDeveloperPage(String developId) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/dev?id=" + developId)));
    }

    private void setupPermissionRequest(){
        // The first call builds the requester. A denial closes this activity and a grant does
        // nothing more.
        if (permissionRequest == null) {
            permissionRequest = new PermissionRequester(PermissionUtil.REQUIRED_PERMISSIONS,
                    new PermissionRequester.RequestCallback() {
                        @Override
                        public void onGranted() {
                        }

                        @Override
                        public void onDenied() {
                            finish();
                        }
                    });

        } else {
            // On later calls, if the permissions are already held, any open rationale dialog is
            // dismissed and the requester is dropped; otherwise the request is shown again.
            if (permissionRequest.hasPermissions(this)) {
                permissionRequest.dismissDialog();
                permissionRequest = null;
                return;
            }
        }

        permissionRequest.requestWithRationale(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initViews();

        // Without the overlay permission, the switch sync is skipped; onResume runs it and the
        // runtime-permission request once the user comes back with the permission granted.
        if (!OverlayPermission.isGranted(this)) {
            OverlayPermission.request(this);
            return;
        }

        // If this changes the checked state, onCheckedChanged fires and sends the matching request
        // to FloatingCmdIntentService.
        onOffSwitch.setChecked(FloatingPreferences.isFloatingTouchOn(
                getApplicationContext()));
        // The runtime permissions are requested by onResume, which always follows: a second request
        // while one is pending is answered at once as denied.
    }

    @Override
    protected void onDestroy() {

        // Closes any rationale dialog so it does not outlive the activity.
        if(null != permissionRequest) permissionRequest.dismissDialog();

        super.onDestroy();
    }

    public void initViews() {
        onOffSwitch = (SwitchCompat) findViewById(R.id.main_switch_sw_onoff);
        onOffSwitch.setOnCheckedChangeListener(this);
        for (int id : new int[]{R.id.main_switch_container, R.id.main_actions_container,
                R.id.main_display_container, R.id.main_other_privacy_container, R.id.main_other_rate_container,
                R.id.main_other_more_container, R.id.main_other_vip_container}) {
            findViewById(id).setOnClickListener(this);
        }

        AdView adView = (AdView) findViewById(R.id.adView);
        AdViewLoader.loadAd(adView);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (null != permissionRequest) {
            permissionRequest.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
            // Cleared after each answer, so the next onResume starts a fresh request if
            // permissions are still missing.
            permissionRequest = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (OverlayPermission.isGranted(this)) {
            onOffSwitch.setChecked(FloatingPreferences.isFloatingTouchOn(
                    getApplicationContext()));

            setupPermissionRequest();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The setting is saved before any service request, because both services read it to choose
        // between showing and dismissing the panel.
        FloatingPreferences.setFloatingTouchOn(getApplicationContext(), isChecked);
        Intent intent;

        if (!isChecked) {
            intent = new Intent(this, FloatingCmdIntentService.class);
            intent.putExtra("type", 1003);
            startService(intent);
        } else {
            if (!OverlayPermission.isGranted(this)) {
                // Unchecking re-enters this method with false, which also sends 1003. The setting
                // is then forced to false and the overlay permission is requested.
                onOffSwitch.setChecked(false);
                FloatingPreferences.setFloatingTouchOn(getApplicationContext(), false);
                OverlayPermission.request(this);
            } else {
                intent = new Intent(this, FloatingCmdIntentService.class);
                intent.putExtra("type", 1004);
                startService(intent);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.main_actions_container:
                ItemLauncher.openSettings(this);
                break;
            case R.id.main_other_privacy_container:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://apps.example/quick-contact/")));
                break;
            case R.id.main_other_rate_container:
                openMarketPage(getPackageName());
                break;
            case R.id.main_other_more_container:
                openDeveloperPage("0000000000000000000");
                break;
            case R.id.main_other_vip_container:
                break;
            case R.id.main_display_container:
                break;
            case R.id.main_switch_container:
                // Toggling from the container fires onCheckedChanged, just as a direct tap on the
                // switch does.
                onOffSwitch.setChecked(!onOffSwitch.isChecked());
                break;
        }
    }
}
