/*
 * Builds the single iBeacon module and, as a side effect of being asked for modules, starts the
 * background scanner on the application context.
 */
package com.melrinor.ibeacon;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registered with React Native by the app. Starts the background scanner and offers the module
 * "iBeacon".
 */
public class MelrinorIBeaconExtensionPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Init runs before the module exists, so the module's restartBackgroundScanning finds a
    // scanner instead of reporting it is not initialized.
    HelloAgainBackgroundScanner.init(reactContext.getApplicationContext());
    return Collections.singletonList(new MelrinorIBeaconExtensionModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
