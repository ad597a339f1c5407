/*
 * Buffers OSM elements into primitive groups and lets the osmosis BinarySerializer base class
 * write them as PBF blocks. process writes the header block on the first element, taking a
 * bounding box only from a leading OSMBounds. It then appends the element to the current group, or
 * opens a new group when the element type changes. When the inherited batch counter reaches its
 * limit, processBatch writes the pending groups and drops the current group. For each group, the
 * strings are collected through addStringsToStringtable and the elements are then converted by
 * serialize, with ids, coordinates and refs delta-encoded.
 */
package nop.osm.pbf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Map;

import nop.osm.OSMBounds;
import nop.osm.OSMElement;
import nop.osm.OSMNode;
import nop.osm.OSMRelation;
import nop.osm.OSMWay;

import org.openstreetmap.osmosis.osmbinary.BinarySerializer;
import org.openstreetmap.osmosis.osmbinary.Osmformat;
import org.openstreetmap.osmosis.osmbinary.StringTable;
import org.openstreetmap.osmosis.osmbinary.file.BlockOutputStream;
import org.openstreetmap.osmosis.osmbinary.file.FileBlock;

/**
 * Writes OSM elements as PBF (without metadata).
 * The element order is preserved: a new primitive group starts whenever the element type changes.
 * An {@link OSMBounds} given as first element becomes the bounding box of the header.
 */
public class PbfSerializer extends BinarySerializer implements Sink {

    /**
     * Must be set before the first process call, because the header is written only once and lists
     * DenseNodes according to this flag.
     */
    private boolean useDense = true;
    private boolean headerWritten;

    // group that receives the next elements of the same type
    private Group current;

    public PbfSerializer(BlockOutputStream output) {
        super(output);
        // Leaves out per-element metadata, so only ids, tags, positions, node refs and members are
        // written.
        configOmit(true);
    }

    /** Selects dense (default) or plain node groups. */
    public void setUseDense(boolean dense) {
        useDense = dense;
    }

    @Override
    public void process(OSMElement item) {
        if( item instanceof OSMBounds ) {
            // only the first element may define the header's bounding box
            if( !headerWritten )
                writeHeader((OSMBounds)item);
            return;
        }
        // Without a leading bounds, the header is written without a bbox.
        if( !headerWritten )
            writeHeader(null);

        int type = item.getType();
        // Example: node, node, way, node gives three groups [node, node], [way], [node], which
        // keeps the input order.
        if( current == null || current.type != type ) {
            current = new Group(type);
            groups.add(current);
        }
        current.elements.add(item);

        // batch_size and batch_limit are inherited; reaching the limit writes the collected groups
        // as one block.
        if( ++batch_size >= batch_limit )
            processBatch();
    }

    /** Writes the last elements and flushes the output, which stays open. */
    @Override
    public void complete() {
        // An empty input still gets its header block.
        if( !headerWritten )
            writeHeader(null);
        try {
            flush();
        } catch( IOException e ) {
            // Wrapped because complete declares no checked exception.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void processBatch() {
        super.processBatch();
        // The current group now belongs to the written block; without this reset, later elements
        // of the same type would be added to it instead of to a new group in the next batch.
        current = null;
    }

    private void writeHeader(OSMBounds bounds) {
        Osmformat.HeaderBlock.Builder header = Osmformat.HeaderBlock.newBuilder();
        header.addRequiredFeatures("OsmSchema-V0.6");
        // Readers must support dense nodes to read the node groups made by serializeDense.
        if( useDense )
            header.addRequiredFeatures("DenseNodes");
        header.setWritingprogram("Map Composer");
        // The header bbox uses mapRawDegrees, which gives nanodegrees as the PBF header expects,
        // unlike the granularity-scaled mapDegrees used for node positions.
        if( bounds != null ) {
            header.setBbox(Osmformat.HeaderBBox.newBuilder()
                    .setLeft(mapRawDegrees(bounds.getLonMin()))
                    .setRight(mapRawDegrees(bounds.getLonMax()))
                    .setTop(mapRawDegrees(bounds.getLatMax()))
                    .setBottom(mapRawDegrees(bounds.getLatMin())));
        }
        try {
            output.write(FileBlock.newInstance("OSMHeader", header.build().toByteString(), null));
        } catch( IOException e ) {
            throw new UncheckedIOException(e);
        }
        // Set only after a successful write.
        headerWritten = true;
    }

    /** Consecutive elements of one type (0 node, 1 way, 2 relation). */
    private class Group implements PrimGroupWriterInterface {

        final int type;
        /**
         * Elements in input order; all of them share the group's type, which the casts in
         * serialize rely on.
         */
        final ArrayList<OSMElement> elements = new ArrayList<OSMElement>();

        Group(int type) {
            this.type = type;
        }

        @Override
        public void addStringsToStringtable() {
            // Every string that serialize later looks up with getIndex must be counted here,
            // including each member role, which is never null but may be empty.
            StringTable strings = getStringTable();
            for( OSMElement e : elements ) {
                for( Map.Entry<String, String> tag : e.getTags().entrySet() ) {
                    strings.incr(tag.getKey());
                    strings.incr(tag.getValue());
                }
                if( type == 2 ) {
                    for( OSMRelation.Member m : ((OSMRelation)e).getMembers() )
                        strings.incr(m.getRole());
                }
            }
        }

        @Override
        public Osmformat.PrimitiveGroup serialize() {
            Osmformat.PrimitiveGroup.Builder group = Osmformat.PrimitiveGroup.newBuilder();
            switch( type ) {
            case 0:
                // A dense group holds all nodes of the group in one DenseNodes message.
                if( useDense )
                    group.setDense(serializeDense());
                else
                    for( OSMElement e : elements )
                        group.addNodes(serializeNode((OSMNode)e));
                break;
            case 1:
                for( OSMElement e : elements )
                    group.addWays(serializeWay((OSMWay)e));
                break;
            case 2:
                for( OSMElement e : elements )
                    group.addRelations(serializeRelation((OSMRelation)e));
                break;
            default:
            }
            return group.build();
        }

        private Osmformat.DenseNodes.Builder serializeDense() {
            StringTable strings = getStringTable();
            Osmformat.DenseNodes.Builder dense = Osmformat.DenseNodes.newBuilder();
            boolean anyTags = false;
            // Decided once per group: if no node has tags, keys_vals is left out entirely.
            for( OSMElement e : elements )
                anyTags |= e.hasTags();

            long lastId = 0, lastLat = 0, lastLon = 0;
            for( OSMElement e : elements ) {
                OSMNode node = (OSMNode)e;
                long lat = mapDegrees(node.getLat());
                long lon = mapDegrees(node.getLon());
                // Ids and coordinates are stored as differences from the previous node, starting
                // at 0; ids 100, 105, 103 become 100, 5, -2.
                dense.addId(node.getId() - lastId);
                dense.addLat(lat - lastLat);
                dense.addLon(lon - lastLon);
                lastId = node.getId();
                lastLat = lat;
                lastLon = lon;
                // Each node's key and value index pairs end with 0, the index PBF reserves as the
                // end marker; an untagged node in a tagged group adds a lone 0.
                if( anyTags ) {
                    for( Map.Entry<String, String> tag : node.getTags().entrySet() ) {
                        dense.addKeysVals(strings.getIndex(tag.getKey()));
                        dense.addKeysVals(strings.getIndex(tag.getValue()));
                    }
                    dense.addKeysVals(0);
                }
            }
            return dense;
        }

        private Osmformat.Node.Builder serializeNode(OSMNode node) {
            StringTable strings = getStringTable();
            Osmformat.Node.Builder b = Osmformat.Node.newBuilder();
            b.setId(node.getId());
            b.setLat(mapDegrees(node.getLat()));
            b.setLon(mapDegrees(node.getLon()));
            // Keys and values are added in pairs, so both lists stay the same length.
            for( Map.Entry<String, String> tag : node.getTags().entrySet() ) {
                b.addKeys(strings.getIndex(tag.getKey()));
                b.addVals(strings.getIndex(tag.getValue()));
            }
            return b;
        }

        private Osmformat.Way.Builder serializeWay(OSMWay way) {
            StringTable strings = getStringTable();
            Osmformat.Way.Builder b = Osmformat.Way.newBuilder();
            b.setId(way.getId());
            for( Map.Entry<String, String> tag : way.getTags().entrySet() ) {
                b.addKeys(strings.getIndex(tag.getKey()));
                b.addVals(strings.getIndex(tag.getValue()));
            }
            // Node refs are delta-coded: refs 10, 12, 11 become 10, 2, -1.
            long last = 0;
            for( Long ref : way.getNodes() ) {
                b.addRefs(ref - last);
                last = ref;
            }
            return b;
        }

        private Osmformat.Relation.Builder serializeRelation(OSMRelation relation) {
            StringTable strings = getStringTable();
            Osmformat.Relation.Builder b = Osmformat.Relation.newBuilder();
            b.setId(relation.getId());
            for( Map.Entry<String, String> tag : relation.getTags().entrySet() ) {
                b.addKeys(strings.getIndex(tag.getKey()));
                b.addVals(strings.getIndex(tag.getValue()));
            }
            // Member ids are delta-coded across all members whatever their type; ids, roles and
            // types are parallel lists, one entry per member.
            long last = 0;
            for( OSMRelation.Member m : relation.getMembers() ) {
                b.addMemids(m.getRef() - last);
                last = m.getRef();
                b.addRolesSid(strings.getIndex(m.getRole()));
                // Any type other than 0 or 1 is written as RELATION.
                if( m.isType(0) )
                    b.addTypes(Osmformat.Relation.MemberType.NODE);
                else if( m.isType(1) )
                    b.addTypes(Osmformat.Relation.MemberType.WAY);
                else
                    b.addTypes(Osmformat.Relation.MemberType.RELATION);
            }
            return b;
        }
    }
}
