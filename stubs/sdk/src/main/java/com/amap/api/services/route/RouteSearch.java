// Stand-in for the AMap search SDK (a web service; answers are computed from the request): a walking route
// is the straight segment from the query's start to its end, its distance the great-circle metres and its
// duration that distance at 1.2 m/s, delivered on the main looper.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.Arrays;
import java.util.Collections;

/**
 * Unlike AMap, which plans walking routes along real streets and paths, this ignores the map
 * entirely. The answer is one path with one step, and the mode passed to WalkRouteQuery is never
 * read.
 */
public class RouteSearch {

    public static final int WalkDefault = 0;

    public interface OnRouteSearchListener {

        void onBusRouteSearched(BusRouteResult result, int code);

        void onDriveRouteSearched(DriveRouteResult result, int code);

        void onWalkRouteSearched(WalkRouteResult result, int code);

        void onRideRouteSearched(RideRouteResult result, int code);
    }

    public static class FromAndTo {

        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }
    }

    public static class WalkRouteQuery {

        private final FromAndTo fromAndTo;

        public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
            this.fromAndTo = fromAndTo;
        }
    }

    private static final double EARTH_RADIUS_M = 6371008.8;
    private static final double WALK_SPEED_M_S = 1.2;

    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateWalkRouteAsyn(WalkRouteQuery query) {
        final OnRouteSearchListener l = listener;
        final FromAndTo line = query == null ? null : query.fromAndTo;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (l == null) {
                return;
            }
            if (line == null || line.from == null || line.to == null) {
                l.onWalkRouteSearched(null, AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER);
                return;
            }
            float distance = (float) metres(line.from, line.to);
            // For example, a 1,200 m segment gets a duration of 1,000 s at 1.2 m/s, whereas AMap's
            // durations follow the actual route.
            WalkStep step = new WalkStep(Arrays.asList(line.from, line.to), distance,
                    Math.round(distance / WALK_SPEED_M_S));
            WalkPath path = new WalkPath(Collections.singletonList(step));
            l.onWalkRouteSearched(new WalkRouteResult(line.from, line.to, Collections.singletonList(path)),
                    AMapException.CODE_AMAP_SUCCESS);
        });
    }

    private static double metres(LatLonPoint a, LatLonPoint b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
