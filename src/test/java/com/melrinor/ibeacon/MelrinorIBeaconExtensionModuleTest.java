/*
 * Checks that restartBackgroundScanning reports through the error callback before the scanner
 * exists. After init, it re-reads the stored options and replaces the monitored regions by index.
 */
package com.melrinor.ibeacon;

import static com.melrinor.ibeacon.HelloAgainBackgroundScannerTest.UUID;
import static com.melrinor.ibeacon.HelloAgainBackgroundScannerTest.monitored;
import static com.melrinor.ibeacon.HelloAgainBackgroundScannerTest.storeOptions;
import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MelrinorIBeaconExtensionModuleTest {
  private static final String OTHER_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

  @Test
  public void restartBackgroundScanningSwapsTheChangedRegions() {
    List<String> calls = new ArrayList<>();
    Callback success = args -> calls.add("success " + Arrays.toString(args));
    Callback error = args -> calls.add("error " + Arrays.toString(args));
    ReactApplicationContext reactContext = new ReactApplicationContext(HelloAgainBackgroundScannerTest.bluetoothApp());
    MelrinorIBeaconExtensionModule module = new MelrinorIBeaconExtensionModule(reactContext);
    // Per the class comment in HelloAgainBackgroundScannerTest, this test class runs in its own
    // JVM with no scanner yet, so this call records the error.
    module.restartBackgroundScanning(success, error);

    storeOptions("{\"enabled\":true,\"beacon_list\":[{\"uuid\":\"" + UUID + "\",\"major\":1,\"minor\":2},{\"uuid\":\"" + UUID + "\"}]}");
    // Init through the package monitors the two entries as region_0 and region_1.
    new MelrinorIBeaconExtensionPackage().createNativeModules(reactContext);
    // region_0 changes in place, region_1 goes away and region_2 is new.
    storeOptions("{\"enabled\":true,\"beacon_list\":[{\"uuid\":\"" + OTHER_UUID + "\",\"major\":1,\"minor\":2},5,{\"uuid\":\"" + UUID + "\",\"major\":3}]}");
    module.restartBackgroundScanning(success, error);
    assertEquals("[region_0 id1: " + OTHER_UUID + " id2: 1 id3: 2, region_2 id1: " + UUID + " id2: 3 id3: null]", monitored());
    // Each call invoked exactly one callback: error with its message, then success with no
    // arguments.
    assertEquals("[error [Background scanner is not initialized], success []]", calls.toString());
  }
}
