/*
 * Hosts the headless JavaScript task "BackgroundCheckin", which the beacon scanner starts as a
 * foreground service. On Android O and later, onCreate first registers a minimal-importance
 * channel and promotes the service to the foreground with a low-priority notification. Only after
 * that does getTaskConfig turn the start intent's extras into the task's arguments. An intent
 * without extras gets no config, so no task runs.
 */
package com.melrinor.ibeacon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class BackgroundCheckinTaskService extends HeadlessJsTaskService {
  private static int NOTIFICATION_ID = 42342;

  /**
   * Returns 0 when neither resource exists, because getIdentifier yields 0 for a missing name.
   */
  private static int getNotificationIconId(Context context) {
    Resources resources = context.getResources();
    String packageName = context.getPackageName();

    // Try to use mipmap first and then drawable.
    int id = resources.getIdentifier("ic_launcher", "mipmap", packageName);
    if (id == 0) {
      id = resources.getIdentifier("ic_launcher", "drawable", packageName);
    }
    return id;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Below O there is no channel and no startForeground call, so the service runs as an ordinary
    // started service.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        "background_task",
        "Hintergrundtätigkeit",
        NotificationManager.IMPORTANCE_MIN
      );
      channel.setDescription(getString(R.string.background_notification_channel_description));

      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      // This runs on every onCreate. Creating a channel with an existing id updates that channel
      // rather than adding a second one.
      notificationManager.createNotificationChannel(channel);


      Notification notification = new NotificationCompat.Builder(this, "background_task")
        .setSmallIcon(getNotificationIconId(getApplicationContext()))
        .setContentTitle("Hintergrund Checkin")
        .setContentText("Ein iBeacon wurde in Ihrer Umgebung erkannt")
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .build();
      // A service launched through startForegroundService must call startForeground shortly after
      // starting, or the system stops the app. That is why the call sits in onCreate, before any
      // task runs.
      startForeground(NOTIFICATION_ID, notification);
    }
  }

  @Override
  @Nullable
  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    Bundle extras = intent.getExtras();
    if (extras != null) {
      // The task may run for 20 * 1000 = 20000 ms, and false keeps it from running while the app
      // is in the foreground.
      return new HeadlessJsTaskConfig(
        "BackgroundCheckin",
        Arguments.fromBundle(extras),
        20 * 1000,
        false
      );
    }
    return null;
  }
}
