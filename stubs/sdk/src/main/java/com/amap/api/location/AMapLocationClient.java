// Stand-in for the AMap location SDK (a device): reports the platform LocationManager's location.
// startLocation delivers (after a second, as a device's fix takes a moment) the newest last known fix of the
// GPS, network and fused providers on the main looper and, unless the option asks for one location, then
// each update the platform reports. No fix gives error code 13, no location permission error code 12.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class AMapLocationClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused"};

    /** A fix takes a moment on a device; the stand-in reports the known fix after this delay. */
    private static final long FIX_DELAY_MS = 1000;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LocationListener updates = this::report;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocation last;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        stopLocation();
        main.postDelayed(() -> {
            try {
                report(newestFix());
            } catch (SecurityException e) {
                deliver(new AMapLocation(12));
            }
        }, FIX_DELAY_MS);
        LocationManager manager = manager();
        if (!option.onceLocation() && manager != null) {
            List<String> known = manager.getAllProviders();
            for (String provider : PROVIDERS) {
                if (known.contains(provider)) {
                    try {
                        manager.requestLocationUpdates(provider, option.interval(), 0f, updates, Looper.getMainLooper());
                    } catch (SecurityException ignored) {
                        // reported by the first delivery
                    }
                }
            }
        }
    }

    public void stopLocation() {
        main.removeCallbacksAndMessages(null);
        LocationManager manager = manager();
        if (manager != null) {
            manager.removeUpdates(updates);
        }
    }

    /** The last fix delivered, or else the platform's newest last known fix; null when there is none. */
    public AMapLocation getLastKnownLocation() {
        if (last == null) {
            try {
                Location fix = newestFix();
                if (fix != null) {
                    last = withPlace(fix);
                }
            } catch (SecurityException ignored) {
                // no permission: nothing known
            }
        }
        return last;
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private Location newestFix() {
        LocationManager manager = manager();
        if (manager == null) {
            return null;
        }
        List<String> known = manager.getAllProviders();
        Location newest = null;
        for (String provider : PROVIDERS) {
            if (!known.contains(provider)) {
                continue;
            }
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                newest = fix;
            }
        }
        return newest;
    }

    private void report(Location fix) {
        if (fix == null) {
            deliver(new AMapLocation(13));
            return;
        }
        last = withPlace(fix);
        deliver(last);
    }

    private AMapLocation withPlace(Location fix) {
        AMapLocation location = new AMapLocation(fix);
        if (option.needAddress() && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address a = found.get(0);
                    location.setPlace(a.getLocality(), a.getAdminArea(),
                            a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : "");
                }
            } catch (Exception ignored) {
                // the geocoder has nothing: city, province and address stay ""
            }
        }
        return location;
    }

    private void deliver(AMapLocation location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }
}
