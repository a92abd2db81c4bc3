/*
 * Runs a background service whose only job is a handler loop on the main thread that checks the
 * running-service list for ChatForegroundService. The first check runs at once and then every five
 * minutes, and a missing service is started again. START_STICKY asks the system to recreate this
 * service after it is killed, and onDestroy cancels the pending check. onBind returns null, so
 * clients can start it but not bind to it.
 */
package com.draterix.aixiaoling;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class DaemonService extends Service {
    private static final String TAG = "DaemonService";
    /**
     * 5 * 60 * 1000 = 300000 milliseconds, five minutes.
     */
    private static final long CHECK_INTERVAL = 5 * 60 * 1000;
    
    private Handler handler;
    private Runnable checkRunnable;
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "DaemonService created");
        
        // Created in onCreate, so the handler and every check run on the main looper.
        handler = new Handler();
        startCheckLoop();
    }
    
    private void startCheckLoop() {
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                checkAndRestartMainService();
                // Reposts itself after each check, so the loop runs until onDestroy removes it.
                handler.postDelayed(this, CHECK_INTERVAL);
            }
        };
        handler.post(checkRunnable);
    }
    
    private void checkAndRestartMainService() {
        if (!isServiceRunning(ChatForegroundService.class)) {
            Log.d(TAG, "ChatForegroundService not running, restarting...");
            
            Intent intent = new Intent(this, ChatForegroundService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later the started service must call startForeground soon after
                // starting, which ChatForegroundService does in its normal onStartCommand path.
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }
    
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending check ensures no restart attempt runs after this service is
        // destroyed.
        handler.removeCallbacks(checkRunnable);
        Log.d(TAG, "DaemonService destroyed");
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
