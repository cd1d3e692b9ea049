// Stand-in for the AMap location SDK: what the client asks the platform for. The mode picks the providers
// (Device_Sensors: GPS; Battery_Saving: network; Hight_Accuracy: GPS, network and fused).
package com.amap.api.location;

public class AMapLocationClientOption {

    public enum AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

    private boolean onceLocation;
    private boolean needAddress = true;
    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private long interval = 2000;

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }

    public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode == null ? AMapLocationMode.Hight_Accuracy : locationMode;
        return this;
    }

    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    /** Accepted; the platform's last known fix is always read. */
    public AMapLocationClientOption setLocationCacheEnable(boolean enable) {
        return this;
    }

    /** Accepted; bearing comes from the platform fix. */
    public AMapLocationClientOption setSensorEnable(boolean enable) {
        return this;
    }

    boolean onceLocation() {
        return onceLocation;
    }

    boolean needAddress() {
        return needAddress;
    }

    AMapLocationMode locationMode() {
        return locationMode;
    }

    long interval() {
        return interval;
    }
}
