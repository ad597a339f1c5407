package nop.osm.nodeindex;

import nop.osm.Key;
import nop.osm.NodeLocation;

/**
 * A node location in the caches of the node index.
 */
public class NodeEntry implements NodeLocation {

    private final Key key;
    private final double lat;
    private final double lon;

    public NodeEntry(long id, double lat, double lon) {
        key = new Key(id);
        this.lat = lat;
        this.lon = lon;
    }

    /** the entry's own key: the node id */
    public Key getKey() {
        return key;
    }

    @Override
    public double getLat() {
        return lat;
    }

    @Override
    public double getLon() {
        return lon;
    }
}
