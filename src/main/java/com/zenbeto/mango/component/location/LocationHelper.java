/*
 * Static front end over the LocationService singleton, so code outside the package can drive
 * location updates. Callers register a callback under a key, then call startLocationFor with that
 * key, which restarts the client and routes results to that callback. restartLocation only stops
 * the client. stopLocation clears every callback and stops the client without releasing it.
 */
package com.zenbeto.mango.component.location;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClientOption;

/**
 * location helper
 */

public class LocationHelper {

  public static void init(Context ctx) {
    LocationService.getInstance().init(ctx);
  }

  public static void setOptions(AMapLocationClientOption.AMapLocationMode mode, boolean once, boolean needAddress, long interval) {
    LocationService.getInstance().setOptions(mode, once, needAddress, interval);
  }

  public static void startLocation() {
    LocationService.getInstance().restartLocation();
  }

  public static void addCallback(String key, LocationCallback callback) {
    LocationService.getInstance().addCallback(key, callback);
  }

  public static void startLocationFor(String key) {
    LocationService.getInstance().selectCallback(key);
  }

  public static void restartLocation() {
    LocationService.getInstance().stopLocation();
  }

  public static void removeCallback(String key) {
    LocationService.getInstance().removeCallback(key);
  }

  public static void stopLocation() {
    LocationService.getInstance().destroy();
  }

  public static AMapLocation getLastLocation() {
    return LocationService.getInstance().getLastLocation();
  }
}
