/*
 * Reads OSM elements from a stream and picks its source by peeking at the first bytes. A gzip
 * signature wraps the stream in a decompressor and parses XML, a PBF header start switches to blob
 * decoding, and anything else is parsed as plain XML. getNext dispatches to whichever source open
 * set up. For XML it pulls the next node, way or relation together with its children; for PBF it
 * decodes one blob at a time through the nested parser, which appends elements to a queue that
 * getNext drains. The tag filter and slim mode are static OSMElement settings, checked as each
 * element is built.
 */
package nop.osm;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.openstreetmap.osmosis.osmbinary.BinaryParser;
import org.openstreetmap.osmosis.osmbinary.Fileformat;
import org.openstreetmap.osmosis.osmbinary.Osmformat;

/**
 * Reads the nodes, ways and relations of an OSM file in file order.
 * Plain XML, gzip compressed XML and PBF are told apart by the content, not by the name.
 * Ignored tags (see {@link OSMElement#setTagFilterEnabled}) are dropped while reading,
 * metadata is dropped while slim mode is on.
 */
public class OSMInputFile {

    /**
     * A header length is read from the file before anything is allocated, so lengths outside 0..64
     * KiB are rejected rather than allocating an arbitrary array.
     */
    private static final int MAX_HEADER_SIZE = 64 * 1024;
    /**
     * Upper limit of 32 MiB for the data part of one blob, checked against BlobHeader.datasize
     * before allocating.
     */
    private static final int MAX_BLOB_SIZE = 32 * 1024 * 1024;

    /**
     * open replaces this with a gzip wrapper for compressed input, so close always closes the
     * outermost stream.
     */
    private InputStream in;

    // XML source
    private XMLStreamReader reader;

    // PBF source
    private DataInputStream pbf;
    /**
     * Set only for PBF input. It fills decoded while readBlob runs, and getNext polls elements
     * from there.
     */
    private PbfParser parser;
    private final ArrayDeque<OSMElement> decoded = new ArrayDeque<OSMElement>();

    /**
     * Opens a file.
     * @throws java.io.FileNotFoundException if the file does not exist
     */
    public OSMInputFile(File file) throws IOException, XMLStreamException {
        this(new FileInputStream(file));
    }

    /** Reads from a stream, which is closed by {@link #close()}. */
    public OSMInputFile(InputStream stream) throws IOException, XMLStreamException {
        in = new BufferedInputStream(stream, 1 << 16);
        // No object reaches the caller if detection or XML setup fails, so the stream is closed
        // here before rethrowing.
        try {
            open();
        } catch( IOException | XMLStreamException | RuntimeException e ) {
            in.close();
            throw e;
        }
    }

    // detect the format from the first bytes
    private void open() throws IOException, XMLStreamException {
        // 15 bytes cover the PBF check: a 4-byte length, a field tag, a length byte and the 9
        // characters of the type.
        byte[] head = new byte[15];
        // mark and reset let the chosen parser read the sniffed bytes again from the start.
        in.mark(head.length);
        int n = 0;
        // read may return fewer bytes than asked, so the loop repeats until 15 bytes are read or
        // the data ends; short files give n below 15.
        for( int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; )
            n += r;
        in.reset();

        // 0x1f 0x8b is the gzip magic number. Compressed input is always treated as XML, never as
        // PBF.
        if( n >= 2 && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b ) {
            in = new BufferedInputStream(new GZIPInputStream(in, 1 << 16), 1 << 16);
            openXml();
        } else if( isPbf(head, n) ) {
            pbf = new DataInputStream(in);
            parser = new PbfParser();
        } else {
            openXml();
        }
    }

    // a PBF file starts with the length of the first BlobHeader followed by its type "OSMHeader"
    private static boolean isPbf(byte[] head, int n) {
        // The length is a big-endian int, so its top two bytes are zero for any header under 64
        // KiB. Byte 4 is the protobuf key for field 1 with a length-delimited value.
        if( n < 15 || head[0] != 0 || head[1] != 0 )
            return false;
        // field 1 (type), length 9, "OSMHeader"
        return head[4] == 0x0a && head[5] == 9
                && new String(head, 6, 9, StandardCharsets.ISO_8859_1).equals("OSMHeader");
    }

    private void openXml() throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // DTDs and external entities are switched off, so the parser does not resolve declarations
        // or fetch external content named in the file.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // large extracts hold more entity references (&amp; ...) than the JDK allows by default
        factory.setProperty("jdk.xml.totalEntitySizeLimit", "0");
        reader = factory.createXMLStreamReader(in);
    }

    /**
     * @return the next node, way or relation, null at the end of the data
     */
    public OSMElement getNext() throws IOException, XMLStreamException {
        // At most one of reader and parser is set, and close clears both, so after closing getNext
        // returns null.
        if( reader != null )
            return nextXml();
        if( parser != null ) {
            // A header blob, an unknown blob type or an empty block adds no elements, so blobs are
            // read until the queue has something or the file ends.
            while( decoded.isEmpty() ) {
                if( !readBlob() )
                    return null;
            }
            return decoded.poll();
        }
        return null;
    }

    /** Closes the input; closing twice does no harm. */
    public void close() throws IOException {
        try {
            if( reader != null )
                reader.close();
        } catch( XMLStreamException e ) {
            throw new IOException(e);
        } finally {
            reader = null;
            parser = null;
            decoded.clear();
            in.close();
        }
    }

    // ------------------------------------------------------------------ XML

    private OSMElement nextXml() throws XMLStreamException {
        // Text, comments and end events between elements are skipped; only start elements are
        // inspected.
        while( reader.hasNext() ) {
            if( reader.next() != XMLStreamConstants.START_ELEMENT )
                continue;
            switch( reader.getLocalName() ) {
            case "node":
                // A missing lat or lon becomes NaN, while a missing id throws.
                return readXmlElement(new OSMNode(attrLong("id"), attrDouble("lat"), attrDouble("lon")));
            case "way":
                return readXmlElement(new OSMWay(attrLong("id")));
            case "relation":
                return readXmlElement(new OSMRelation(attrLong("id")));
            default:
                // bounds, changeset, note, meta... are skipped
            }
        }
        return null;
    }

    // reads metadata and the child elements up to the end tag of the element
    private OSMElement readXmlElement(OSMElement element) throws XMLStreamException {
        // In slim mode version and user are never read, which saves a string per element.
        if( !OSMElement.isSlim() ) {
            String version = reader.getAttributeValue(null, "version");
            if( version != null )
                element.setVersion(Integer.parseInt(version));
            element.setUserName(reader.getAttributeValue(null, "user"));
        }

        // depth counts the element itself as 1. Each child start adds 1 and each end subtracts 1,
        // so the loop stops right after the element's own end tag and the reader is positioned for
        // the next element.
        int depth = 1;
        while( depth > 0 ) {
            int event = reader.next();
            if( event == XMLStreamConstants.END_ELEMENT ) {
                depth--;
            } else if( event == XMLStreamConstants.START_ELEMENT ) {
                depth++;
                switch( reader.getLocalName() ) {
                case "tag":
                    addTag(element, reader.getAttributeValue(null, "k"), reader.getAttributeValue(null, "v"));
                    break;
                case "nd":
                    ((OSMWay)element).addNodeRef(attrLong("ref"));
                    break;
                case "member":
                    ((OSMRelation)element).addMember(memberType(reader.getAttributeValue(null, "type")),
                            attrLong("ref"), reader.getAttributeValue(null, "role"));
                    break;
                default:
                }
            }
        }
        return element;
    }

    private long attrLong(String name) throws XMLStreamException {
        String value = reader.getAttributeValue(null, name);
        if( value == null )
            throw new XMLStreamException("missing attribute " + name, reader.getLocation());
        // Surrounding whitespace in the value is tolerated; non-numeric text throws
        // NumberFormatException.
        return Long.parseLong(value.trim());
    }

    private double attrDouble(String name) throws XMLStreamException {
        String value = reader.getAttributeValue(null, name);
        if( value == null )
            return Double.NaN;
        return Double.parseDouble(value.trim());
    }

    /**
     * The codes 0, 1 and 2 match those used for relation members decoded from PBF.
     */
    private static int memberType(String type) throws XMLStreamException {
        if( "node".equals(type) )
            return 0;
        if( "way".equals(type) )
            return 1;
        if( "relation".equals(type) )
            return 2;
        throw new XMLStreamException("unknown member type " + type);
    }

    // adds a tag unless the tag filter ignores it
    private static void addTag(OSMElement element, String key, String value) {
        // A tag element lacking k or v is dropped silently instead of failing the read.
        if( key == null || value == null )
            return;
        if( OSMElement.tagIsIgnored(key, value) )
            return;
        element.setTag(key, value);
    }

    // ------------------------------------------------------------------ PBF

    // reads the next blob; false at the end of the file
    private boolean readBlob() throws IOException {
        int headerSize;
        try {
            // Each blob starts with a big-endian 4-byte header length. End of data here is the
            // normal end of the file, while end of data later throws.
            headerSize = pbf.readInt();
        } catch( EOFException e ) {
            return false;
        }
        if( headerSize < 0 || headerSize > MAX_HEADER_SIZE )
            throw new IOException("invalid PBF blob header size " + headerSize);
        byte[] data = new byte[headerSize];
        pbf.readFully(data);
        // The BlobHeader gives the blob type and the byte count of the blob that follows.
        Fileformat.BlobHeader header = Fileformat.BlobHeader.parseFrom(data);
        if( header.getDatasize() < 0 || header.getDatasize() > MAX_BLOB_SIZE )
            throw new IOException("invalid PBF blob size " + header.getDatasize());
        data = new byte[header.getDatasize()];
        pbf.readFully(data);

        String type = header.getType();
        try {
            // BinaryParser.parse for a PrimitiveBlock sets up the string table and coordinate
            // scaling used by getStringById and parseLat/parseLon, and then calls the node, dense,
            // way and relation methods below.
            if( type.equals("OSMHeader") )
                parser.parse(Osmformat.HeaderBlock.parseFrom(unpack(Fileformat.Blob.parseFrom(data))));
            else if( type.equals("OSMData") )
                parser.parse(Osmformat.PrimitiveBlock.parseFrom(unpack(Fileformat.Blob.parseFrom(data))));
            // unknown blob types are skipped
        } catch( UncheckedIOException e ) {
            // The header check can only throw unchecked from inside the parser, so its IOException
            // is unwrapped here for the callers.
            throw e.getCause();
        }
        return true;
    }

    private static byte[] unpack(Fileformat.Blob blob) throws IOException {
        // An uncompressed blob stores its bytes as they are.
        if( blob.hasRaw() )
            return blob.getRaw().toByteArray();
        if( !blob.hasZlibData() )
            throw new IOException("unsupported PBF blob compression");

        // raw_size gives the exact decompressed length, and the check below enforces it.
        byte[] result = new byte[blob.getRawSize()];
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(blob.getZlibData().toByteArray());
            int n = 0;
            while( n < result.length && !inflater.finished() ) {
                int r = inflater.inflate(result, n, result.length - n);
                // When the inflater returns 0 and needs more input or a dictionary, no further
                // progress is possible. Breaking out lets the length check report the truncation
                // instead of looping forever.
                if( r == 0 && (inflater.needsInput() || inflater.needsDictionary()) )
                    break;
                n += r;
            }
            if( n != result.length )
                throw new IOException("truncated PBF blob");
        } catch( DataFormatException e ) {
            throw new IOException("corrupt PBF blob", e);
        } finally {
            // end releases the inflater's native memory even when decompression fails.
            inflater.end();
        }
        return result;
    }

    /** Turns decoded PBF blocks into elements. */
    private class PbfParser extends BinaryParser {

        @Override
        protected void parse(Osmformat.HeaderBlock header) {
            // Only these two required features are accepted; optional features are never checked.
            for( String feature : header.getRequiredFeaturesList() ) {
                if( !feature.equals("OsmSchema-V0.6") && !feature.equals("DenseNodes") )
                    throw new UncheckedIOException(new IOException("PBF feature not supported: " + feature));
            }
        }

        @Override
        protected void parseDense(Osmformat.DenseNodes nodes) {
            boolean info = nodes.hasDenseinfo() && !OSMElement.isSlim();
            // Dense ids and coordinates are delta coded, each the difference to the previous node.
            // For example, ids 100, 2, 3 give 100, 102, 105.
            long id = 0, lat = 0, lon = 0;
            int userSid = 0;
            int keyVal = 0;
            for( int i = 0; i < nodes.getIdCount(); i++ ) {
                id += nodes.getId(i);
                lat += nodes.getLat(i);
                lon += nodes.getLon(i);
                OSMNode node = new OSMNode(id, parseLat(lat), parseLon(lon));
                if( info ) {
                    Osmformat.DenseInfo di = nodes.getDenseinfo();
                    if( i < di.getVersionCount() )
                        node.setVersion(di.getVersion(i));
                    if( i < di.getUserSidCount() ) {
                        // User string ids are delta coded as well, while versions are stored
                        // plainly.
                        userSid += di.getUserSid(i);
                        node.setUserName(getStringById(userSid));
                    }
                }
                // keys_vals: pairs of string ids, 0 after the tags of each node
                while( keyVal < nodes.getKeysValsCount() ) {
                    int key = nodes.getKeysVals(keyVal++);
                    // A key of 0 ends the current node's tags. keyVal carries over to the next
                    // node, so the flat list is consumed node by node.
                    if( key == 0 )
                        break;
                    int value = nodes.getKeysVals(keyVal++);
                    addTag(node, getStringById(key), getStringById(value));
                }
                decoded.add(node);
            }
        }

        @Override
        protected void parseNodes(List<Osmformat.Node> nodes) {
            for( Osmformat.Node n : nodes ) {
                OSMNode node = new OSMNode(n.getId(), parseLat(n.getLat()), parseLon(n.getLon()));
                for( int i = 0; i < n.getKeysCount(); i++ )
                    addTag(node, getStringById(n.getKeys(i)), getStringById(n.getVals(i)));
                if( n.hasInfo() )
                    setInfo(node, n.getInfo());
                decoded.add(node);
            }
        }

        @Override
        protected void parseWays(List<Osmformat.Way> ways) {
            for( Osmformat.Way w : ways ) {
                OSMWay way = new OSMWay(w.getId());
                for( int i = 0; i < w.getKeysCount(); i++ )
                    addTag(way, getStringById(w.getKeys(i)), getStringById(w.getVals(i)));
                long ref = 0;
                // Node references are delta coded. For example, deltas 5 and -2 give refs 5 and 3.
                for( long delta : w.getRefsList() ) {
                    ref += delta;
                    way.addNodeRef(ref);
                }
                if( w.hasInfo() )
                    setInfo(way, w.getInfo());
                decoded.add(way);
            }
        }

        @Override
        protected void parseRelations(List<Osmformat.Relation> relations) {
            for( Osmformat.Relation r : relations ) {
                OSMRelation relation = new OSMRelation(r.getId());
                for( int i = 0; i < r.getKeysCount(); i++ )
                    addTag(relation, getStringById(r.getKeys(i)), getStringById(r.getVals(i)));
                long ref = 0;
                for( int i = 0; i < r.getMemidsCount(); i++ ) {
                    // Member ids are delta coded like way refs. Member types map to 0 for node, 1
                    // for way and 2 for anything else.
                    ref += r.getMemids(i);
                    int type;
                    switch( r.getTypes(i) ) {
                    case NODE:
                        type = 0;
                        break;
                    case WAY:
                        type = 1;
                        break;
                    default:
                        type = 2;
                    }
                    relation.addMember(type, ref, getStringById(r.getRolesSid(i)));
                }
                if( r.hasInfo() )
                    setInfo(relation, r.getInfo());
                decoded.add(relation);
            }
        }

        private void setInfo(OSMElement element, Osmformat.Info info) {
            // Slim mode drops the metadata here as well, matching the XML path.
            if( OSMElement.isSlim() )
                return;
            if( info.hasVersion() )
                element.setVersion(info.getVersion());
            if( info.hasUserSid() )
                element.setUserName(getStringById(info.getUserSid()));
        }

        /**
         * BinaryParser calls this at the end of its input; readBlob already reports the end of the
         * file, so nothing is needed here.
         */
        @Override
        public void complete() {
            // end of data is detected by readBlob
        }
    }
}
