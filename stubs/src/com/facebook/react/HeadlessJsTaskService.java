// Stand-in for React Native's HeadlessJsTaskService: the real one runs the task in the app's JS
// engine, which doesn't load on the JVM; this one logs the task that it would run.
package com.facebook.react;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public abstract class HeadlessJsTaskService extends Service {
  private static final String LOG_TAG = "HeadlessJsTaskService";

  protected abstract HeadlessJsTaskConfig getTaskConfig(Intent intent);

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
    if (taskConfig != null) {
      startTask(taskConfig);
    }
    return START_NOT_STICKY;
  }

  protected void startTask(HeadlessJsTaskConfig taskConfig) {
    Log.i(LOG_TAG, "Starting task " + taskConfig.getTaskKey() + " with " + taskConfig.getData()
        + ", timeout " + taskConfig.getTimeout() + " ms, allowed in foreground: "
        + taskConfig.isAllowedInForeground());
  }

  public static void acquireWakeLockNow(Context context) {
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    // Takes a new lock on every call; React Native keeps one static lock and acquires it only when
    // not held.
    powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG).acquire();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
