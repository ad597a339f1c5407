package nop.osm;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The bounding box of an OSM file. Writers put it first: XML as &lt;bounds&gt;, PBF into the header.
 * It is no data element: its type is 3 and readers skip bounds.
 */
public class OSMBounds extends OSMElement implements MapArea {

    private final double lonMin, lonMax, latMin, latMax;

    /** note the order: longitudes first */
    public OSMBounds(double lonMin, double lonMax, double latMin, double latMax) {
        this.lonMin = lonMin;
        this.lonMax = lonMax;
        this.latMin = latMin;
        this.latMax = latMax;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public double getLonMin() {
        return lonMin;
    }

    @Override
    public double getLonMax() {
        return lonMax;
    }

    @Override
    public double getLatMin() {
        return latMin;
    }

    @Override
    public double getLatMax() {
        return latMax;
    }

    @Override
    public void write(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeEmptyElement("bounds");
        writer.writeAttribute("minlat", OSMNode.formatDegrees(latMin));
        writer.writeAttribute("minlon", OSMNode.formatDegrees(lonMin));
        writer.writeAttribute("maxlat", OSMNode.formatDegrees(latMax));
        writer.writeAttribute("maxlon", OSMNode.formatDegrees(lonMax));
    }
}
