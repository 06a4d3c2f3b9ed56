/*
 * Drives the module end to end on Robolectric's Android. It marks the app's process as in the
 * background, stores the options read from the file named by the options property, builds the
 * package's modules (which starts the scanner) and restarts scanning. It then feeds each monitored
 * region into every monitor notifier as an enter and an exit. Finally it runs each check-in
 * service those events started and prints the logged tasks. The order matters: init reads the
 * stored options, and the notifiers look at the process state when they fire.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.melrinor.ibeacon.BackgroundCheckinTaskService;
import com.melrinor.ibeacon.MelrinorIBeaconExtensionModule;
import com.melrinor.ibeacon.MelrinorIBeaconExtensionPackage;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the React Native host and the beacon for the module, on Robolectric's Android:
 * mvn -q test -Dtest=Example -Doptions=example/options.json
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 0, null);
    // BackgroundCheckinTaskServiceTest shows the notifiers start no service until the process is
    // cached, so this must happen before they fire.
    process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
    shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));

    // The app's JS stores the options, then React Native asks the package for its modules.
    String options = new String(Files.readAllBytes(Paths.get(System.getProperty("options"))), "UTF-8");
    // The preferences name and key match HelloAgainBackgroundScannerTest.storeOptions, and commit
    // writes synchronously, so the options are there when init runs on the next line.
    app.getSharedPreferences("wit_player_shared_preferences", Context.MODE_PRIVATE)
        .edit().putString("backgroundScanningOptions", options).commit();
    // Init has run by the time of this call, so it prints success with no arguments; before init
    // the module reports the error "Background scanner is not initialized".
    List<NativeModule> modules = new MelrinorIBeaconExtensionPackage().createNativeModules(new ReactApplicationContext(app));
    ((MelrinorIBeaconExtensionModule) modules.get(0)).restartBackgroundScanning(
        args -> System.out.println("success " + Arrays.toString(args)),
        args -> System.out.println("error " + Arrays.toString(args)));

    // The beacon comes and goes: AltBeacon tells its monitor notifiers.
    BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
    // Regions are named region_N after their index in beacon_list, and entries without a valid
    // uuid give none.
    for (Region region : beaconManager.getMonitoredRegions()) {
      System.out.println("monitoring " + region.getUniqueId() + " " + region);
      for (MonitorNotifier notifier : beaconManager.getMonitoringNotifiers()) {
        notifier.didEnterRegion(region);
        notifier.didExitRegion(region);
      }
    }

    // Android starts each service that the scanner asked for.
    Intent intent;
    // Each event queued one started service, enter before exit; getNextStartedService hands them
    // out in turn and gives null once the queue is empty.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      Robolectric.buildService(BackgroundCheckinTaskService.class, intent).create().startCommand(0, 1);
    }
    // One line per service whose intent carried extras, logged by the HeadlessJsTaskService stub
    // in place of running the JS task.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HeadlessJsTaskService")) {
      System.out.println(item.msg);
    }
  }
}
