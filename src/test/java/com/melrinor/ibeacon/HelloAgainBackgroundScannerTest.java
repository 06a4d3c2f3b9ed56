/*
 * Holds the helpers the scanner tests share and checks how stored options become monitored
 * regions. The helpers are a fixed UUID, an app declaring Bluetooth LE, a writer for the options
 * where the scanner reads them, and a sorted listing of monitored regions.
 */
package com.melrinor.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The scanner and its preferences keep the context of the first test that starts it, so each test
 * class that starts it runs in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class HelloAgainBackgroundScannerTest {
  static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

  static Application bluetoothApp() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    return app;
  }

  /**
   * commit writes synchronously, so an init or restartScanning right after reads the new value; a
   * null value removes the key, which the test below treats as absent options.
   */
  static void storeOptions(String options) {
    RuntimeEnvironment.getApplication().getSharedPreferences("wit_player_shared_preferences", Context.MODE_PRIVATE)
        .edit().putString("backgroundScanningOptions", options).commit();
  }

  static String monitored() {
    List<String> regions = new ArrayList<>();
    for (Region region : BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).getMonitoredRegions()) {
      regions.add(region.getUniqueId() + " " + region);
    }
    // Sorting keeps the comparison independent of the order getMonitoredRegions returns.
    Collections.sort(regions);
    return regions.toString();
  }

  @Test
  public void monitorsTheRegionsOfTheStoredOptions() {
    // Of the four entries, the second is not an object and the third has an unparsable uuid, so
    // only indexes 0 and 3 become regions; the missing major of index 3 stays null.
    String options = "{\"enabled\":true,\"beacon_list\":[{\"uuid\":\"" + UUID + "\",\"major\":1,\"minor\":2},"
        + "\"not an object\",{\"uuid\":\"no uuid\",\"major\":1},{\"uuid\":\"" + UUID + "\",\"minor\":4}]}";
    storeOptions(options);
    HelloAgainBackgroundScanner scanner = HelloAgainBackgroundScanner.init(bluetoothApp());
    assertEquals("[region_0 id1: " + UUID + " id2: 1 id3: 2, region_3 id1: " + UUID + " id2: null id3: 4]", monitored());

    // Disabled, malformed, without beacon_list or absent: no regions.
    for (String cleared : new String[] {options.replace("true", "false"), "{", "{\"enabled\":true}", null}) {
      // Restoring the valid options and restarting first makes sure there are regions for the
      // cleared restart to remove.
      storeOptions(options);
      scanner.restartScanning();
      storeOptions(cleared);
      scanner.restartScanning();
      // The cleared string is the failure message, so a failing case names its input.
      assertEquals(cleared, "[]", monitored());
    }
  }
}
