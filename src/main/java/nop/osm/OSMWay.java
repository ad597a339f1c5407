package nop.osm;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nop.osmc.generator.IDGenerator;

/**
 * An OSM way: a list of node references. It may hold a {@link WayMarker} describing its layout.
 */
public class OSMWay extends OSMElement {

    private ArrayList<Long> nodes;
    private WayMarker marker;

    /** empty way without id, the caller sets it */
    public OSMWay() {
        nodes = new ArrayList<Long>();
    }

    /** empty way with a known id (readers, generators outside an id range) */
    public OSMWay(long id) {
        this();
        this.id = id;
    }

    /** new closed way through the given corners, with a generated id */
    public OSMWay(OSMNode[] corners) {
        this(IDGenerator.get().next());
        for( OSMNode node : corners )
            nodes.add(node.getId());
        nodes.add(corners[0].getId());
    }

    @Override
    public int getType() {
        return 1;
    }

    /** the live list of node references */
    public ArrayList<Long> getNodes() {
        return nodes;
    }

    public void setNodes(ArrayList<Long> nodes) {
        this.nodes = nodes;
    }

    public void addNodeRef(long ref) {
        nodes.add(ref);
    }

    /** creates the way's marker from the node locations unless it exists already */
    public void createMarker(NodeStore cache) {
        if( marker == null )
            marker = new WayMarker(cache, id, nodes);
    }

    /** the marker or null if none was created */
    public WayMarker getMarker() {
        return marker;
    }

    /** places the marks of the marker along the way */
    public void resolveMarkers() {
        if( marker != null )
            marker.resolveMarkers();
    }

    /** new way with a generated id and the same nodes, without tags */
    public OSMWay createOutline() {
        OSMWay outline = new OSMWay(IDGenerator.get().next());
        outline.nodes.addAll(nodes);
        return outline;
    }

    /**
     * Adds the text to the way's name if the way is at least minLength metres long
     * (needs the marker). Several texts are separated by ';', each is added once.
     */
    public void nameWay(String text, int minLength) {
        if( marker == null || marker.getDistance() < minLength )
            return;
        String name = getTag("name");
        if( name == null || name.isEmpty() ) {
            setTag("name", text);
            return;
        }
        for( String part : name.split(";") ) {
            if( part.equals(text) )
                return;
        }
        setTag("name", name + ";" + text);
    }

    /** size on the map in metres: the diagonal of the bounding box of the way's nodes */
    public long getMapSize(NodeStore cache) {
        createMarker(cache);
        if( marker.isEmpty() )
            return 0;
        double[] box = new double[] { 0, 0, 1000, -1000, 1000, -1000 };
        marker.getArea(box);
        return Math.round(Leg.distance(box[2], box[4], box[3], box[5]));
    }

    @Override
    public void write(XMLStreamWriter writer) throws XMLStreamException {
        boolean empty = nodes.isEmpty() && !hasTags();
        writeStart(writer, "way", empty);
        if( empty )
            return;
        for( Long ref : nodes ) {
            writer.writeCharacters("\n  ");
            writer.writeEmptyElement("nd");
            writer.writeAttribute("ref", ref.toString());
        }
        writeTags(writer);
        writeEnd(writer);
    }
}
