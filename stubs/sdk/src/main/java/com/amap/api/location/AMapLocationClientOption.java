// Stand-in for the AMap location SDK (a device): what the client asks the platform for (one location or
// updates at an interval, and whether to look up the address). The client always reads GPS, network and
// fused, so the mode changes nothing; the app names only the mode's type, none of its values.
package com.amap.api.location;

public class AMapLocationClientOption {

    public enum AMapLocationMode {}

    private boolean onceLocation;
    private boolean needAddress = true;
    private long interval = 2000;

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }

    /** Accepted; every mode reads the same providers. */
    public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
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

    long interval() {
        return interval;
    }
}
