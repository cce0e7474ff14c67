/*
 * Carries out on/off requests for the floating panel on the IntentService worker thread. The int
 * extra "type" picks the action: 1003 clears the foreground notification and saves the setting as
 * off, and 1004 saves it as on. In both cases the setting is written first. FloatingCmdService is
 * then started if needed (only to turn it on) and bound, and its showFloatingPanel reads that
 * setting to show or dismiss the panel. The binding is released as soon as that one call is made.
 */
package com.norvevio.quickcontact;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.norvevio.quickcontact.settings2.FloatingPreferences;
import com.norvevio.quickcontact.util.ServiceChecker;

/**
 * This service cares of on and off of the floating panel.
 */

public class FloatingCmdIntentService extends IntentService {

    private FloatingCmdService service = null;
    private boolean serviceBound = false;

    public FloatingCmdIntentService() {
        super("FloatingCmdIntentService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            // A missing extra gives -999 and ends the request without touching the setting; any
            // other unknown value falls through the switch and is also ignored.
            int type = intent.getIntExtra("type", -999);

            if(type == -999) return;

            switch (type){

                case 1003: //turn off the panel
                    NotificationManager notificationManager =
                            (NotificationManager)getApplicationContext()
                                    .getSystemService(Context.NOTIFICATION_SERVICE);

                    if(null != notificationManager){
                        // Removes FloatingCmdService's foreground notification.
                        notificationManager.cancel(FloatingCmdService.ID_NOTI);
                    }

                    setFloatingEnabled(false);
                    break;

                case 1004: //turn on the panel
                    setFloatingEnabled(true);
                    break;
            }
        }catch (Exception e){
            // Any failure, such as a null intent, is only printed, so the worker thread goes on to
            // the next queued request.
            e.printStackTrace();
        }
    }

    /**
     * The setting must be saved before binding, because the bound service's showFloatingPanel
     * chooses between show and dismiss from it; binding first would act on the old value.
     */
    private void setFloatingEnabled(final boolean enabled) {
        FloatingPreferences.setFloatingTouchOn(getApplicationContext(), enabled);
        bindFloatingService();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast only holds for the LocalBinder returned by FloatingCmdService.onBind, that
            // is, for a bind within the same process.
            service = ((FloatingCmdService.LocalBinder) binder).getService();
            if (service != null){
                serviceBound = true;
                service.showFloatingPanel();
                // Unbinds right after the single showFloatingPanel call, so the next request binds
                // again; the service keeps running only because it is also in the started state,
                // which bindFloatingService arranges when it is not running and the panel is on.
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            service = null;
        }
    };


    private void bindFloatingService() {
        if (service != null && serviceBound) {
            service.showFloatingPanel();
        } else {
            Intent intent = new Intent(this, FloatingCmdService.class);

            // When the panel is turned on, the service is started before binding if it is not
            // already running, so it stays alive after the unbind in onServiceConnected. Turning it
            // off only binds: a foreground start would wait for a startForeground that never comes.
            if (FloatingPreferences.isFloatingTouchOn(this)
                    && !ServiceChecker.isServiceRunning(this, FloatingCmdService.class)) {
                ContextCompat.startForegroundService(this, intent);
            }

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
