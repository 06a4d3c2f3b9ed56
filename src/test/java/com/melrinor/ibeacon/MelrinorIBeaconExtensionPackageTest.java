/*
 * Checks that the package offers one module named iBeacon and no view managers, and that asking it
 * for modules starts the scanner on the options stored beforehand.
 */
package com.melrinor.ibeacon;

import static com.melrinor.ibeacon.HelloAgainBackgroundScannerTest.UUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MelrinorIBeaconExtensionPackageTest {
  @Test
  public void registersTheModuleAndStartsTheScanner() {
    // Options go in first, since init reads them when createNativeModules runs.
    HelloAgainBackgroundScannerTest.storeOptions("{\"enabled\":true,\"beacon_list\":[{\"uuid\":\"" + UUID + "\",\"major\":1,\"minor\":2}]}");
    ReactApplicationContext reactContext = new ReactApplicationContext(HelloAgainBackgroundScannerTest.bluetoothApp());
    MelrinorIBeaconExtensionPackage reactPackage = new MelrinorIBeaconExtensionPackage();
    List<NativeModule> modules = reactPackage.createNativeModules(reactContext);
    assertEquals(1, modules.size());
    assertEquals("iBeacon", modules.get(0).getName());
    assertTrue(reactPackage.createViewManagers(reactContext).isEmpty());
    // The region is monitored from init alone, with no restart call.
    assertEquals("[region_0 id1: " + UUID + " id2: 1 id3: 2]", HelloAgainBackgroundScannerTest.monitored());
  }
}
