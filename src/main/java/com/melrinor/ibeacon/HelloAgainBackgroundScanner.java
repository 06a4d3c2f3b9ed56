/*
 * Keeps one process-wide AltBeacon region monitor and turns region enter and exit events into
 * background check-in tasks. The regions come from a JSON object in shared preferences. init
 * builds the singleton and loads them, and restartScanning later reloads them and applies only the
 * differences to the RegionBootstrap. On enter or exit, unless the app's process is in the
 * foreground, the region's identifiers go into a Bundle and BackgroundCheckinTaskService is
 * started as a foreground service with it.
 */
package com.melrinor.ibeacon;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.common.internal.Sets;
import com.facebook.react.HeadlessJsTaskService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelloAgainBackgroundScanner implements BootstrapNotifier {
  private static final String LOG_TAG = "BackgroundScanner";

  /**
   * Set once by init. getInstance returns null until then.
   */
  private static HelloAgainBackgroundScanner instance;
  private Context mContext;
  /**
   * Mirrors the regions registered with mRegionBootstrap, so restartScanning can compute what to
   * add and remove.
   */
  private Set<Region> mRegions = Sets.newHashSet();
  private RegionBootstrap mRegionBootstrap;
  private RNSharedPreferences mPreferences;

  private HelloAgainBackgroundScanner(Context context) {
    Log.e(LOG_TAG, "Starting BackgroundScanner");
    mContext = context;
    mPreferences = new RNSharedPreferences(context);
    BeaconManager beaconManager = BeaconManager.getInstanceForApplication(mContext);
    // After a fixed 4-byte prefix that must match, the layout reads a 16-byte first identifier
    // from bytes 4-19, two-byte second and third identifiers, and a power byte at 24.
    beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
    // Waits between scans are 10 * 60 * 1000 = 600000 ms (10 minutes) in the foreground and 15
    // minutes in the background.
    beaconManager.setForegroundBetweenScanPeriod(10 * 60 * 1000);
    beaconManager.setBackgroundBetweenScanPeriod(15 * 60 * 1000);
    // Starts with no regions, so restartScanning alone decides what is monitored. It must run
    // after this assignment because it adds regions to mRegionBootstrap.
    mRegionBootstrap = new RegionBootstrap(this, new ArrayList());
    restartScanning();
  }

  /**
   * Only the first caller's context is kept. Later calls log a warning and return the existing
   * instance unchanged.
   */
  public static synchronized HelloAgainBackgroundScanner init(Context context) {
    if (instance == null) {
      instance = new HelloAgainBackgroundScanner(context);
    } else {
      Log.w(LOG_TAG, "Instance is already initialized");
    }
    return instance;
  }

  public static synchronized HelloAgainBackgroundScanner getInstance() {
    return instance;
  }

  /**
   * Returns the elements of the first set that are not in the second with the same id and
   * identifiers, e.g. {A,B} minus {B,C} gives {A}. Neither input is changed.
   */
  private static Set<Region> regionDifference(Set<Region> toRemove, Set<Region> fromSet) {
    Set<Region> difference = Sets.newHashSet(toRemove);
    // Region.equals compares the ids only, so a region changed in place stays in the difference.
    for (Region region : toRemove) {
      for (Region other : fromSet) {
        if (region.equals(other) && region.hasSameIdentifiers(other)) {
          difference.remove(region);
        }
      }
    }
    return difference;
  }

  public void restartScanning() {
    Set<Region> newRegions;
    try {
      newRegions = loadRegions();
    } catch (JSONException e) {
      Log.e(LOG_TAG, "Cannot load regions", e);
      // On a JSON error the currently monitored regions are left as they are.
      return;
    }
    // Null means scanning is disabled or unconfigured. It becomes an empty set, so every current
    // region is removed.
    if (newRegions == null) {
      newRegions = Sets.newHashSet();
    }
    // Suppose the current set is {region_0 with uuid X} and the loaded set is {region_0 with uuid
    // Y, region_1}. Then old region_0 is to be removed and new region_0 plus region_1 are to be
    // added. Removals must run first: mRegions matches regions by id, so adding new region_0
    // before removing old region_0 would be a no-op, and the removal would then drop it.
    Set<Region> regionsToRemove = regionDifference(mRegions, newRegions);
    Set<Region> regionsToAdd = regionDifference(newRegions, mRegions);
    for (Region region : regionsToRemove) {
      Log.d(LOG_TAG, "Removing region " + region);
      mRegionBootstrap.removeRegion(region);
      mRegions.remove(region);
    }
    for (Region region : regionsToAdd) {
      Log.d(LOG_TAG, "Adding region " + region);
      mRegionBootstrap.addRegion(region);
      mRegions.add(region);
    }
  }

  private Set<Region> loadRegions() throws JSONException {
    // Null here covers both a missing key and stored text that is not valid JSON.
    JSONObject backgroundScanningOptions = mPreferences.getJSONObject("backgroundScanningOptions");

    if (backgroundScanningOptions == null) {
      Log.i(LOG_TAG, "No backgroundScanningOptions specified");
      return null;
    }
    Log.d(LOG_TAG, "Loading regions: " + backgroundScanningOptions.toString(2));
    // A missing "enabled" flag reads as false.
    if (backgroundScanningOptions.optBoolean("enabled")) {
      JSONArray beaconList = backgroundScanningOptions.optJSONArray("beacon_list");
      if (beaconList != null) {
        Set<Region> scheduledRegions = Sets.newHashSet();
        // Ids come from the list position, "region_0" for the first entry. Entries that are not
        // objects are skipped but still use up their index, and reordering the list changes which
        // id each beacon gets.
        for (int i = 0; i < beaconList.length(); i++) {
          try {
            JSONObject beacon = beaconList.optJSONObject(i);
            if (beacon != null) {
              String uuid = beacon.optString("uuid");
              if (uuid == null) {
                Log.e(LOG_TAG, "beacon data incorrect, no uuid");
                continue;
              }
              // A missing major or minor reads as -1, which createRegion turns into a wildcard.
              int major = beacon.optInt("major", -1);
              int minor = beacon.optInt("minor", -1);
              scheduledRegions.add(createRegion("region_" + i, uuid, major, minor));
            }
          }
          catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Unable to add beacon region " + i, e);
          }
        }
        return scheduledRegions;
      } else {
        Log.w(LOG_TAG, "No beacon list specified in backgroundScanningOptions");
      }
    } else {
      Log.i(LOG_TAG, "Background scanning not enabled");
    }
    return null;
  }

  /**
   * A negative major or minor gives a null identifier, which matches any value. For example, major
   * 5 with minor -1 matches every minor under major 5.
   */
  private static Region createRegion(String uniqueId, String uuid, int major, int minor) {
    Identifier identifier_uuid = uuid == null ? null : Identifier.parse(uuid);
    Identifier identifier_major = major < 0 ? null : Identifier.fromInt(major);
    Identifier identifier_minor = minor < 0 ? null : Identifier.fromInt(minor);
    return new Region(uniqueId, identifier_uuid, identifier_major, identifier_minor);
  }

  @Override
  public void didDetermineStateForRegion(int state, Region region) {
    Log.i(LOG_TAG, "BeaconsAndroidModule - didDetermineStateForRegion: " + region + ", " + (state == INSIDE ? "inside" : "outside"));
  }

  /**
   * Missing identifiers are sent as "" and 0, so a wildcard major reaches JavaScript as 0.
   */
  private Bundle createMonitoringResponse(Region region) {
    Bundle map = new Bundle();
    map.putString("identifier", region.getUniqueId());
    map.putString("uuid", region.getId1() != null ? region.getId1().toString() : "" );
    map.putInt("major", region.getId2() != null ? region.getId2().toInt() : 0);
    map.putInt("minor", region.getId3() != null ? region.getId3().toInt() : 0);
    return map;
  }

  private void runBackgroundCheckinTask(String eventName, Region region) {
    Log.i(LOG_TAG, "BeaconsAndroidModule - starting BackgroundCheckinTaskService");
    // Check-in tasks run only while the app is not in the foreground. Events that arrive in the
    // foreground are dropped here.
    if (isAppOnForeground(mContext)) {
      Log.i(LOG_TAG, "BeaconsAndroidModule - App is in foreground, will not start checkin Task");
      return;
    }
    Intent service = new Intent(mContext, BackgroundCheckinTaskService.class);

    Bundle bundle = new Bundle();
    bundle.putString("eventName", eventName);
    bundle.putBundle("region", createMonitoringResponse(region));
    service.putExtras(bundle);

    // The service must call startForeground soon after starting, which
    // BackgroundCheckinTaskService does in onCreate on O and later.
    ContextCompat.startForegroundService(mContext, service);
    // Holds a wake lock so the device stays awake while the headless task starts.
    HeadlessJsTaskService.acquireWakeLockNow(mContext);
  }

  @Override
  public void didEnterRegion(Region region) {
    Log.i(LOG_TAG, "BeaconsAndroidModule - didEnterRegion" + region);
    runBackgroundCheckinTask("regionDidEnter", region);
  }

  @Override
  public void didExitRegion(Region region) {
    Log.i(LOG_TAG, "BeaconsAndroidModule - didExitRegion");
    runBackgroundCheckinTask("regionDidExit", region);
  }

  @Override
  public Context getApplicationContext() {
    return mContext;
  }

  /**
   * Only a process named exactly after the package and marked IMPORTANCE_FOREGROUND counts. A null
   * process list is treated as background.
   */
  private boolean isAppOnForeground(Context context) {
    ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
    if (appProcesses == null) {
      return false;
    }
    final String packageName = context.getPackageName();
    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
      if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
        return true;
      }
    }
    return false;
  }
}
