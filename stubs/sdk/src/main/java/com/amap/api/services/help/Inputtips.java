// Stand-in for the AMap search SDK (a web service; answers are computed from the request): place tips come
// from the platform Geocoder's getFromLocationName(keyword) (its listener form from API 33, else on a worker
// thread), kept to the query's city when cityLimit is set (for addresses that carry a locality), and are
// delivered on the main looper.
package com.amap.api.services.help;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the AMap service, which looks keywords up in its own place index over the network, tips
 * here are only what the device's geocoder resolves, capped at ten. A keyword AMap would match can
 * therefore give an empty list with success code 1000. The geocoder's locality and sub-locality
 * also take the place of AMap's district.
 */
public class Inputtips {

    public interface InputtipsListener {

        void onGetInputtips(List<Tip> tips, int code);
    }

    private static final int MAX_TIPS = 10;

    private final Context context;
    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.context = context;
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        if (query == null || query.keyword == null || query.keyword.trim().isEmpty()) {
            deliver(null, AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER);
            return;
        }
        if (!Geocoder.isPresent()) {
            deliver(null, AMapException.CODE_AMAP_CLIENT_IO_EXCEPTION);
            return;
        }
        final Geocoder geocoder = new Geocoder(context);
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(query.keyword, MAX_TIPS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> found) {
                    deliver(tips(found), AMapException.CODE_AMAP_SUCCESS);
                }

                @Override
                public void onError(String message) {
                    deliver(null, AMapException.CODE_AMAP_CLIENT_IO_EXCEPTION);
                }
            });
        } else {
            new Thread(() -> {
                try {
                    deliver(tips(geocoder.getFromLocationName(query.keyword, MAX_TIPS)), AMapException.CODE_AMAP_SUCCESS);
                } catch (IOException e) {
                    deliver(null, AMapException.CODE_AMAP_CLIENT_IO_EXCEPTION);
                }
            }).start();
        }
    }

    private void deliver(final List<Tip> tips, final int code) {
        final InputtipsListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onGetInputtips(tips, code));
        }
    }

    private List<Tip> tips(List<Address> found) {
        List<Tip> tips = new ArrayList<>();
        if (found == null) {
            return tips;
        }
        for (Address a : found) {
            if (!a.hasLatitude() || !a.hasLongitude() || !inCity(a.getLocality())) {
                continue;
            }
            String name = a.getFeatureName();
            if (name == null || name.isEmpty()) {
                name = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
            }
            if (name == null) {
                name = "";
            }
            String district = join(a.getLocality(), a.getSubLocality());
            tips.add(new Tip(name, district, new LatLonPoint(a.getLatitude(), a.getLongitude())));
        }
        return tips;
    }

    private boolean inCity(String locality) {
        String city = query.city;
        if (!query.getCityLimit() || city == null || city.isEmpty() || locality == null || locality.isEmpty()) {
            return true;
        }
        return locality.startsWith(city) || city.startsWith(locality);
    }

    private static String join(String a, String b) {
        StringBuilder s = new StringBuilder();
        if (a != null) {
            s.append(a);
        }
        if (b != null && !b.equals(a)) {
            s.append(b);
        }
        return s.toString();
    }
}
