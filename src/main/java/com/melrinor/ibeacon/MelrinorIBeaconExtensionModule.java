/*
 * Exposes a React Native module named "iBeacon" whose one method reloads the background scanner's
 * regions from shared preferences. It reports the outcome through a success callback or an error
 * callback carrying the exception message.
 */
package com.melrinor.ibeacon;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class MelrinorIBeaconExtensionModule extends ReactContextBaseJavaModule {
  private static final String LOG_TAG = "MelrinorIBeaconExtensionModule";

  public MelrinorIBeaconExtensionModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void restartBackgroundScanning(Callback successCallback, Callback errorCallback) {
    try {
      Log.d(LOG_TAG, "restarting background scanning");
      HelloAgainBackgroundScanner instance = HelloAgainBackgroundScanner.getInstance();
      // The scanner has to be created through init before this is called; otherwise the error
      // callback receives this message.
      if (instance == null) {
        throw new IllegalStateException("Background scanner is not initialized");
      }
      instance.restartScanning();
      successCallback.invoke();
    } catch (Exception e) {
      errorCallback.invoke(e.getMessage());
    }
  }

  @Override
  public String getName() {
    return "iBeacon";
  }
}
