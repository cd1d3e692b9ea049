/*
 * Receives each location result: the fix on success, or a bare failure notice.
 */
package com.zenbeto.mango.component.location;

import com.amap.api.location.AMapLocation;

/**
 * 高德地图定位回调
 */

public interface LocationCallback {

  void onLocationSuccess(AMapLocation location);

  void onLocationFailed();
}
