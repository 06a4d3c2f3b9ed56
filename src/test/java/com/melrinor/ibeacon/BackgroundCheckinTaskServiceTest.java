/*
 * Tests the path from region events to the headless check-in task. The scanner's monitor notifiers
 * start BackgroundCheckinTaskService only while the app's process is in the background, with the
 * event name and region as extras, and a wake lock is left held. Started on its own, the service
 * goes to the foreground with a notification on channel background_task and hands only the
 * intent's extras to the BackgroundCheckin task.
 */
package com.melrinor.ibeacon;

import static com.melrinor.ibeacon.HelloAgainBackgroundScannerTest.UUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundCheckinTaskServiceTest {
  @Test
  public void enteringAndLeavingARegionStartsTheServiceInTheBackground() {
    Application app = HelloAgainBackgroundScannerTest.bluetoothApp();
    HelloAgainBackgroundScanner.init(app);
    // The minor left null shows up in the extras as minor=0, and major 1 as major=1.
    Region region = new Region("region_0", Identifier.parse(UUID), Identifier.fromInt(1), null);
    Set<MonitorNotifier> notifiers = BeaconManager.getInstanceForApplication(app).getMonitoringNotifiers();
    for (MonitorNotifier notifier : notifiers) {
      notifier.didEnterRegion(region);
    }
    // No process is registered with the ActivityManager shadow yet, and in that state an enter
    // starts nothing.
    assertNull(shadowOf(app).getNextStartedService());

    RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 0, null);
    // Once the process is cached, each enter or exit queues one service start.
    process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
    shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    for (MonitorNotifier notifier : notifiers) {
      notifier.didEnterRegion(region);
      notifier.didExitRegion(region);
    }
    // Starts come in event order, enter before exit. The Arguments stub turns the nested region
    // bundle into sorted maps, so the expected string has a fixed key order.
    for (String eventName : new String[] {"regionDidEnter", "regionDidExit"}) {
      Intent service = shadowOf(app).getNextStartedService();
      assertEquals(BackgroundCheckinTaskService.class.getName(), service.getComponent().getClassName());
      assertEquals("{eventName=" + eventName + ", region={identifier=region_0, major=1, minor=0, uuid=" + UUID + "}}",
          Arguments.fromBundle(service.getExtras()).toString());
    }
    // Exactly two starts: the earlier enter, sent while the app was not in the background, left
    // nothing queued.
    assertNull(shadowOf(app).getNextStartedService());
    // The most recent wake lock created is still held after the services were started.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void runsTheCheckinTaskWithTheExtrasOnly() {
    Intent intent = new Intent().putExtra("eventName", "regionDidEnter");
    // Robolectric runs onCreate and then onStartCommand with flags 0 and startId 1.
    BackgroundCheckinTaskService service =
        Robolectric.buildService(BackgroundCheckinTaskService.class, intent).create().startCommand(0, 1).get();
    NotificationChannel channel = service.getSystemService(NotificationManager.class).getNotificationChannel("background_task");
    assertEquals("Hintergrundtätigkeit", channel.getName());
    // The channel name is compared with a literal, the description with the string resource.
    assertEquals(service.getString(R.string.background_notification_channel_description), channel.getDescription());
    // The service put itself in the foreground with a notification on that channel and a nonzero
    // small icon.
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("background_task", notification.getChannelId());
    assertNotEquals(0, notification.getSmallIcon().getResId());
    // An intent without extras, startId 2, starts no task, so only the first start is logged.
    Robolectric.buildService(BackgroundCheckinTaskService.class, new Intent()).create().startCommand(0, 2);
    List<ShadowLog.LogItem> tasks = ShadowLog.getLogsForTag("HeadlessJsTaskService");
    assertEquals(1, tasks.size());
    // The task gets the extras alone as data, a 20000 ms timeout, and is not allowed to run while
    // the app is in the foreground.
    assertEquals("Starting task BackgroundCheckin with {eventName=regionDidEnter}, timeout 20000 ms, allowed in foreground: false",
        tasks.get(0).msg);
  }
}
