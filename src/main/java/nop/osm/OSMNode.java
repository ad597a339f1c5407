package nop.osm;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nop.osmc.generator.IDGenerator;

/**
 * An OSM node. Generated nodes may carry a shadow: a further node at the same place
 * (e.g. an icon on a route shield) that follows every location change.
 */
public class OSMNode extends OSMElement implements NodeLocation {

    // longest shadow chain followed, protects against cycles
    private static final int MAX_SHADOW_LEVEL = 100;

    private double lat;
    private double lon;
    private OSMNode shadow;

    /** new node with a generated id; its location is set later */
    public OSMNode() {
        id = IDGenerator.get().next();
    }

    /** new node with a generated id at the given place */
    public OSMNode(double lat, double lon) {
        this();
        this.lat = lat;
        this.lon = lon;
    }

    /** node with a known id (readers, generators outside an id range) */
    public OSMNode(long id, double lat, double lon) {
        this.id = id;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public double getLat() {
        return lat;
    }

    @Override
    public double getLon() {
        return lon;
    }

    /** latitude as plain decimal text with up to 7 places */
    public String getLatString() {
        return formatDegrees(lat);
    }

    /** longitude as plain decimal text with up to 7 places */
    public String getLonString() {
        return formatDegrees(lon);
    }

    /**
     * Sets the location and passes it on to the shadow chain.
     * @param level position of this node in the shadow chain (0 for the master)
     */
    public void setLocation(double lat, double lon, int level) {
        this.lat = lat;
        this.lon = lon;
        if( shadow != null && level < MAX_SHADOW_LEVEL )
            shadow.setLocation(lat, lon, level + 1);
    }

    /** the shadow takes this node's location now and whenever it changes */
    public void setShadow(OSMNode shadow) {
        this.shadow = shadow;
        if( shadow != null )
            shadow.setLocation(lat, lon, 1);
    }

    @Override
    public void write(XMLStreamWriter writer) throws XMLStreamException {
        boolean empty = !hasTags();
        writeStart(writer, "node", empty);
        writer.writeAttribute("lat", formatDegrees(lat));
        writer.writeAttribute("lon", formatDegrees(lon));
        if( !empty ) {
            writeTags(writer);
            writeEnd(writer);
        }
    }

    /** locale independent decimal degrees, 7 places at most, no exponent */
    static String formatDegrees(double deg) {
        long v = Math.round(deg * 1e7);
        StringBuilder sb = new StringBuilder(12);
        if( v < 0 ) {
            sb.append('-');
            v = -v;
        }
        sb.append(v / 10000000);
        long frac = v % 10000000;
        if( frac != 0 ) {
            String digits = Long.toString(frac + 10000000).substring(1);
            int end = digits.length();
            while( digits.charAt(end - 1) == '0' )
                end--;
            sb.append('.').append(digits, 0, end);
        }
        return sb.toString();
    }
}
