package nop.osm;

/**
 * A point of a way with the distance from the way's start in metres.
 */
public class Leg {

    private static final double EARTH_RADIUS = 6371000.0;

    /** distance from the start of the way in metres */
    public double dist;
    public double lat;
    public double lon;

    /** the point following the previous one (null for the first point) */
    public Leg(NodeLocation location, Leg previous) {
        lat = location.getLat();
        lon = location.getLon();
        dist = previous == null ? 0 : previous.dist + distance(previous.lat, previous.lon, lat, lon);
    }

    public Leg(Leg other) {
        dist = other.dist;
        lat = other.lat;
        lon = other.lon;
    }

    /** shifts the distance, used when ways are joined */
    public void add(double distance) {
        dist += distance;
    }

    /** distance in metres between two places (equirectangular, stable for equal points) */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * EARTH_RADIUS;
    }
}
