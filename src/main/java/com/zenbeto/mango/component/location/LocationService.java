/*
 * Wraps one AMapLocationClient as a lazily created singleton: init creates the client, setOptions
 * builds its options, and each fix is saved to preferences and passed on to one callback.
 * Callbacks are kept in a map by key, and only the one named by callbackKey, set through
 * selectCallback, receives results. Options may be set before or after init. destroy empties the
 * callbacks and stops updates but keeps the client, so a later selectCallback can start it again.
 */
package com.zenbeto.mango.component.location;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.zenbeto.mango.core.app.AppConfig;
import com.zenbeto.mango.core.service.cache.UserSession;

import java.util.HashMap;
import java.util.Map;

/**
 * 高德地图定位服务
 */

class LocationService {

  private AMapLocationClient locationClient;

  private static LocationService instance;

  private Map<String, LocationCallback> callbacks;

  /**
   * Key of the callback that receives results; if no callback is stored under it, fixes are still
   * saved but nobody is notified.
   */
  private String callbackKey;

  private AMapLocationClientOption clientOption;

  static LocationService getInstance() {
    if (instance == null) {
      synchronized (LocationService.class) {
        if (instance == null) {
          instance = new LocationService();
        }
      }
    }
    return instance;
  }

  void init(Context ctx) {
    // Only the first call creates the client; later calls, even with another context, keep the
    // existing one.
    if (locationClient == null) {
      locationClient = new AMapLocationClient(ctx);
      locationClient.setLocationListener(this::handleLocation);
      if (clientOption != null) {
        locationClient.setLocationOption(clientOption);
      }
    }
  }

  /**
   * 处理地点位置
   */
  private void handleLocation(AMapLocation location) {
    // An error code of 0 marks a successful fix; a null location or any other code goes to
    // onLocationFailed.
    if (location != null && location.getErrorCode() == 0) {

      //纠正：如果city字段没有值，则采用province的值来填充；
      String cityName = location.getCity();
      if (cityName.isEmpty()){
        cityName = location.getProvince();
      }
      //存储城市、地理位置信息
      HashMap<String, Object> spHashMap = new HashMap<>();
      spHashMap.put(AppConfig.INSTANCE.getLocationCityKey(), cityName);
      spHashMap.put(AppConfig.INSTANCE.getPhoneSpeedKey(), location.getSpeed());
      spHashMap.put(AppConfig.INSTANCE.getPhoneHeadKey(), location.getBearing());
      spHashMap.put(AppConfig.INSTANCE.getLocationAccuracyKey(), location.getAccuracy());
      // Latitude and longitude are doubles narrowed to float through their string form; for
      // example, 39.9042 becomes 39.9042f, which keeps about seven significant digits.
      spHashMap.put(AppConfig.INSTANCE.getLocationLatKey(), Float.parseFloat(location.getLatitude() + ""));
      spHashMap.put(AppConfig.INSTANCE.getLocationLngKey(), Float.parseFloat(location.getLongitude() + ""));
      // Saved before the callback runs, so the stored values are already updated when it is
      // notified.
      UserSession.INSTANCE.putPrefMap(AppConfig.INSTANCE.getRecodeSpFile(), spHashMap);

      LocationCallback callback = callbackMap().get(callbackKey);
      if (callback != null) {
        callback.onLocationSuccess(location);
      }

    } else {
      LocationCallback callback = callbackMap().get(callbackKey);
      if (callback != null) {
        callback.onLocationFailed();
      }
    }
  }

  /**
   * 添加定位的回调
   */
  void addCallback(String key, LocationCallback callback) {
    // A null callback is ignored; a repeated key replaces the earlier callback.
    if (callback != null) {
      callbackMap().put(key, callback);
    }
  }

  void restartLocation() {
    if (locationClient != null) {
      // Stopping first means a client that is already running begins a fresh request.
      locationClient.stopLocation();
      locationClient.startLocation();
    }
  }

  /**
   * 指定回调，开始定位
   */
  void selectCallback(String key) {
    callbackKey = key;
    restartLocation();
  }

  void stopLocation() {
    if (locationClient != null) {
      locationClient.stopLocation();
    }
  }

  void destroy() {
    if (callbacks != null) {
      callbacks.clear();
      callbacks = null;
    }
    stopLocation();
  }

  AMapLocation getLastLocation() {
    return locationClient != null ? locationClient.getLastKnownLocation() : null;
  }

  /**
   * Creates the map again when needed, because destroy sets it to null.
   */
  private Map<String, LocationCallback> callbackMap() {
    if (callbacks == null) {
      callbacks = new HashMap<>();
    }
    return callbacks;
  }

  void removeCallback(String key) {
    callbackMap().remove(key);
  }

  void setOptions(AMapLocationClientOption.AMapLocationMode mode, boolean once, boolean needAddress, long interval) {
    if (clientOption == null) {
      clientOption = new AMapLocationClientOption();
    }
    clientOption.setOnceLocation(once);
    clientOption.setNeedAddress(needAddress);
    clientOption.setLocationMode(mode);
    clientOption.setInterval(interval);
    // Cache and sensor settings are fixed here and are not taken from the caller.
    clientOption.setLocationCacheEnable(false);
    clientOption.setSensorEnable(true);

    //若定位客户端已创建，则应用配置
    if (this.locationClient != null) {
      // Options set before init are stored and applied when init creates the client.
      locationClient.setLocationOption(clientOptionOrDefault());
    }
  }

  private AMapLocationClientOption clientOptionOrDefault() {
    if (clientOption == null) {
      clientOption = new AMapLocationClientOption();
    }
    return clientOption;
  }
}
