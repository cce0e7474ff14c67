/*
 * Keeps the floating command panel, a CmdController, on screen from a service and ties the
 * service's lifetime to that panel. onCreate builds the panel, hooks up its show and dismiss
 * callbacks and registers screen and system-dialog receivers. After that, onStartCommand, bound
 * callers and the receivers call showFloatingPanel, which shows or dismisses the panel according
 * to the stored floating-touch setting. When the panel shows, the service goes foreground on API
 * 25 and later. When the user dismisses it, the setting is turned off and the service stops
 * itself.
 */
package com.norvevio.quickcontact;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.norvevio.quickcontact.settings2.FloatingPreferences;
import com.norvevio.quickcontact.view.cmd.CmdController;

/**
 * {@link FloatingCmdService} shows the floating panel as a service.
 */

public class FloatingCmdService extends Service {

    private static FloatingCmdService instance;
    private CmdController floatingPanel;
    /**
     * Latest start id from onStartCommand; it stays -1 until the first start arrives.
     */
    private int startId = -1;

    private final CmdController.CmdListener panelListener = new CmdController.CmdListener() {

        @Override
        public void onShow() {
            showForeground();
        }

        @Override
        public void onDismiss() {

            // Turning the setting off first means later screen-on or bind callbacks that call
            // showFloatingPanel dismiss the panel rather than show it again.
            FloatingPreferences.setFloatingTouchOn(getApplicationContext(), false);
            removeForeground();
            stopSelfService();
        }
    };

    private void stopSelfService(){
        // stopSelfResult stops the service only when startId is the most recent start, so a start
        // that arrived after the stored one keeps it running.
        stopSelfResult(startId);
    }

    public class LocalBinder extends Binder {

        public FloatingCmdService getService() {
            return FloatingCmdService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    private int refreshWhat = 100;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message whose what equals refreshWhat (100) reapplies the show/dismiss decision on
            // the thread that created this handler.
            if (msg.what == refreshWhat) {
                showFloatingPanel();
            }
        }
    };

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Screen off collapses the panel only while it is shown and its command view is
                // not visible.
                if (floatingPanel.isShowing() && !floatingPanel.isCmdVisible()) {
                    floatingPanel.collapse(true);
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)
                    || Intent.ACTION_USER_PRESENT.equals(action)) {

                // Screen on and unlock both reapply the stored setting, so an enabled panel comes
                // back after the device wakes.
                showFloatingPanel();
            }
        }
    };

    private BroadcastReceiver systemDialogReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) return;

            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()) &&
                    floatingPanel.isShowing() && !floatingPanel.isCmdVisible()) {

                // Same visibility guard as screen off, but collapse is passed false here.
                floatingPanel.collapse(false);
            }
        }
    };

    private void registerReceivers() {
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenFilter.setPriority(999);
        registerReceiver(screenReceiver, screenFilter);

        IntentFilter dialogFilter = new IntentFilter();
        dialogFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(systemDialogReceiver, dialogFilter);

        IntentFilter pmFilter = new IntentFilter();
        pmFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        pmFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        pmFilter.addDataScheme("package");
        // Package removed and changed broadcasts also reach systemDialogReceiver, which acts only
        // on ACTION_CLOSE_SYSTEM_DIALOGS, so they never collapse the panel.
        registerReceiver(systemDialogReceiver, pmFilter);
    }

    private void unregisterReceivers() {
        unregisterReceiver(screenReceiver);
        unregisterReceiver(systemDialogReceiver);
    }

    static final int ID_NOTI = 13522; // for foreground

    /**
     * Builds the notification that onCreate and KeepAliveService use to start foreground under
     * ID_NOTI on API 24 and below.
     */
    static Notification buildNotification(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, null);
        builder.setSmallIcon(R.drawable.ic_main_control);
        builder.setContentTitle("");
        builder.setContentText("");
        return builder.build();
    }

    private void showForeground() {
        // Only API 25 and above go foreground here; on older versions onCreate has already called
        // startForeground with buildNotification.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N){
            Intent restartIntent = new Intent(this, MainActivity.class);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                int importance = NotificationManager.IMPORTANCE_LOW;
                // Runs on every show; creating a channel whose id already exists does not add a
                // second one. The channel is low importance, with vibration, lights and sound
                // turned off.
                NotificationChannel mChannel = new NotificationChannel("STC_CHANEL_ID_01",
                        "STC_CHANEL_NAME", importance);
                mChannel.enableVibration(false);
                mChannel.enableLights(false);
                mChannel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                notificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, null);

            builder.setCategory(NotificationCompat.CATEGORY_SERVICE);

            builder.setSmallIcon(R.drawable.ic_main_control);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getString(R.string.ST_MBODY_NOTI_EXPLAINATION));
            builder.setContentIntent(pendingIntent);
            builder.setShowWhen(false);
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(true);
            builder.setPriority(Notification.PRIORITY_MIN);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.ST_MBODY_NOTI_EXPLAINATION)));
            // Uses the same ID_NOTI as buildNotification, so it replaces any earlier foreground
            // notification of this service instead of adding one.
            startForeground(ID_NOTI, builder.build());
        }
    }

    /**
     * Helper service started from onCreate on API 18 to 24. It puts both the running
     * FloatingCmdService, reached through instance, and itself in the foreground under the shared
     * ID_NOTI. It then drops its own foreground state together with the notification and stops.
     * instance must already be set, or startNotification is handed null.
     */
    public static class KeepAliveService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            startNotification(instance);

            startNotification(this);

            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        private static void startNotification(Service service){
            service.startForeground(ID_NOTI, buildNotification(service));
        }
    }

    /**
     * Does nothing before onCreate has built the panel or after onDestroy has cleared it;
     * otherwise the stored setting chooses between show(1, false) and dismiss(true).
     */
    public void showFloatingPanel() {
        if (floatingPanel != null) {
            if (FloatingPreferences.isFloatingTouchOn(this)) {
                floatingPanel.show(1, false);
            } else {
                floatingPanel.dismiss(true);
            }
        }
    }

    public void removeForeground() {
        // The true flag removes the foreground notification as well.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The new configuration is passed to the panel only while it is showing.
        if (floatingPanel.isShowing()) {
            floatingPanel.onConfigChanged(newConfig);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        floatingPanel = new CmdController(FloatingCmdService.this);
        floatingPanel.setListener(panelListener);

        registerReceivers();

        // Above API 24 the method returns here and foreground starts later from
        // panelListener.onShow. On 18 to 24 it starts KeepAliveService and then calls
        // startForeground. Below 18 it calls startForeground directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                return;
            } else {
                startService(new Intent(this, FloatingCmdService.KeepAliveService.class));
            }
        }

        // Depends on QCApplication.getInstance already being set by the application's onCreate.
        startForeground(ID_NOTI, buildNotification(QCApplication.getInstance().getApplicationContext()));
    }

    @Override
    public void onDestroy() {

        unregisterReceivers();

        // A panel still showing at destroy is dismissed and the setting is set back to on, so the
        // next start through BootCompleteReceiver or a sticky restart shows it again.
        if (floatingPanel != null && floatingPanel.isShowing()) {
            floatingPanel.dismiss(true);
            FloatingPreferences.setFloatingTouchOn(getApplicationContext(), true);
        }

        floatingPanel = null;
        super.onDestroy();

        if (floatingPanel != null && floatingPanel.isShowing()) {
            sendBroadcast(new Intent("com.norvevio.qc.action.RESTART_SERVICE"));
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        this.startId = startId;

        // Re-enables this service component on every start; DONT_KILL_APP keeps the app process
        // running through the change.
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(this, FloatingCmdService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        // A null intent means the system restarted this sticky service. It asks to stay sticky
        // only while the setting is on; otherwise START_NOT_STICKY lets it end without showing
        // anything.
        if (intent == null) {
            if (FloatingPreferences.isFloatingTouchOn(this)) {
                showFloatingPanel();
                return START_STICKY;
            } else {
                return START_NOT_STICKY;
            }
        } else {
            // Explicit starts always apply the setting and ask to be restarted if killed.
            showFloatingPanel();
            return START_STICKY;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
