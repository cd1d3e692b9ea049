// Stand-in for the AMap search SDK (a web service): one leg of a riding route; never computed, so it has no points.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.Collections;
import java.util.List;

public class RideStep {

    public List<LatLonPoint> getPolyline() {
        return Collections.emptyList();
    }
}
