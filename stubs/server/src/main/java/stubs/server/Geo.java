// Part of the stand-in for the app's backend: distances and shapes on [lng, lat] points.
package stubs.server;

import java.util.ArrayList;
import java.util.List;

public final class Geo {
    static final double EARTH_RADIUS = 6371000.0;

    private Geo() {
    }

    /** Great-circle distance in metres. */
    public static double distance(double lng1, double lat1, double lng2, double lat2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /** The point `north` metres north and `east` metres east of (lng, lat), as [lng, lat]. */
    public static double[] offset(double lng, double lat, double north, double east) {
        double dLat = Math.toDegrees(north / EARTH_RADIUS);
        double dLng = Math.toDegrees(east / (EARTH_RADIUS * Math.cos(Math.toRadians(lat))));
        return new double[]{round(lng + dLng), round(lat + dLat)};
    }

    /** A closed rectangle ring (first point repeated last) centred on (lng, lat). */
    public static List<double[]> rectangle(double lng, double lat, double halfNorth, double halfEast) {
        List<double[]> ring = new ArrayList<>();
        ring.add(offset(lng, lat, halfNorth, -halfEast));
        ring.add(offset(lng, lat, halfNorth, halfEast));
        ring.add(offset(lng, lat, -halfNorth, halfEast));
        ring.add(offset(lng, lat, -halfNorth, -halfEast));
        ring.add(ring.get(0));
        return ring;
    }

    /** Ray casting on [lng, lat] points. */
    public static boolean contains(List<double[]> ring, double lng, double lat) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double xi = ring.get(i)[0], yi = ring.get(i)[1];
            double xj = ring.get(j)[0], yj = ring.get(j)[1];
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Mean of the ring's distinct points, as [lng, lat]. */
    public static double[] centre(List<double[]> ring) {
        int n = ring.size();
        if (n > 1 && ring.get(0)[0] == ring.get(n - 1)[0] && ring.get(0)[1] == ring.get(n - 1)[1]) {
            n--;
        }
        double lng = 0, lat = 0;
        for (int i = 0; i < n; i++) {
            lng += ring.get(i)[0];
            lat += ring.get(i)[1];
        }
        return new double[]{lng / n, lat / n};
    }

    /** Six decimals, about 0.1 m. */
    public static double round(double v) {
        return Math.round(v * 1e6) / 1e6;
    }
}
