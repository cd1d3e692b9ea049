// Stand-in for the AMap search SDK (a web service): a riding route. No riding route is ever computed (the app
// asks only for walking routes), so it has no steps.
package com.amap.api.services.route;

import java.util.Collections;
import java.util.List;

public class RidePath {

    public List<RideStep> getSteps() {
        return Collections.emptyList();
    }
}
