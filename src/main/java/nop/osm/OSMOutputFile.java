package nop.osm;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLStreamException;

import nop.osm.pbf.PbfWriter;

/**
 * OSM file written in the background.
 * Modes: 0 plain XML, 1 gzip compressed XML, 2 PBF, 3 the format named by the file's suffix
 * (".pbf" PBF, ".gz" gzip XML, otherwise plain XML).
 * Written elements are only collected; they are serialised after {@link #commit()},
 * so they may still be changed or removed until then.
 */
public class OSMOutputFile implements DataFile {

    private static final int BUFFER_SIZE = 1 << 16;
    private static final int MERGE_BATCH = 1000;

    private final String name;

    private XmlWriter xml;
    private PbfWriter pbf;
    private Thread pbfThread;
    private volatile Throwable pbfFailure;

    // written but not yet committed elements
    private ArrayList<OSMElement> pending = new ArrayList<OSMElement>();
    private boolean closed;

    public OSMOutputFile(File file, int mode) throws IOException, XMLStreamException {
        this(file, mode, "0.6");
    }

    /**
     * @param version the value of the version attribute of XML files
     */
    public OSMOutputFile(File file, int mode, String version) throws IOException, XMLStreamException {
        name = file.getPath();
        if( mode == 3 )
            mode = getMode(file);

        switch( mode ) {
        case 0:
        case 1:
            OutputStream out = new FileOutputStream(file);
            try {
                if( mode == 1 )
                    out = new GZIPOutputStream(out, BUFFER_SIZE);
                xml = new XmlWriter(new BufferedOutputStream(out, BUFFER_SIZE), version, file.getName());
            } catch( IOException | XMLStreamException | RuntimeException e ) {
                out.close();
                throw e;
            }
            break;
        case 2:
            pbf = new PbfWriter(file);
            pbfThread = new Thread(pbf, "Pbf Writer " + file.getName());
            pbfThread.setUncaughtExceptionHandler((t, e) -> pbfFailure = e);
            pbfThread.start();
            break;
        default:
            throw new IllegalArgumentException("unknown OSM file mode " + mode);
        }
    }

    /** the mode preferred for internal files, read back only by {@link OSMInputFile}: PBF */
    public static int getBestMode() {
        return 2;
    }

    // mode 3: format from the suffix
    private static int getMode(File file) {
        String fileName = file.getName().toLowerCase();
        if( fileName.endsWith(".pbf") )
            return 2;
        if( fileName.endsWith(".gz") )
            return 1;
        return 0;
    }

    /** Adds an element to the pending elements. */
    @Override
    public void write(OSMElement element) {
        checkOpen();
        pending.add(element);
    }

    /** Adds elements to the pending elements. */
    public void write(ArrayList<OSMElement> elements) {
        checkOpen();
        pending.addAll(elements);
    }

    /** Removes an element written since the last commit. */
    @Override
    public void remove(OSMElement element) {
        for( int i = pending.size() - 1; i >= 0; i-- ) {
            if( pending.get(i) == element ) {
                pending.remove(i);
                return;
            }
        }
    }

    /** Hands the pending elements over to the writer. */
    @Override
    public void commit() throws XMLStreamException {
        checkOpen();
        if( pending.isEmpty() )
            return;
        if( xml != null ) {
            xml.write(pending);
        } else {
            if( pbfFailure != null || !pbfThread.isAlive() )
                throw new XMLStreamException("writing PBF to " + name + " failed", pbfFailure);
            pbf.write(pending);
        }
        pending.clear();
    }

    /** Completes the file, the same as {@link #close(boolean) close(true)}. */
    @Override
    public void conclude() throws IOException, XMLStreamException {
        close(true);
    }

    /** Commits and completes the file; returns when the file is complete. */
    public void close() throws IOException, XMLStreamException {
        close(true);
    }

    /**
     * Commits and completes the file; returns when the file is complete.
     * @param wait callers always pass true
     */
    public void close(boolean wait) throws IOException, XMLStreamException {
        if( closed )
            return;
        commit();
        closed = true;
        if( xml != null )
            xml.close();
        else
            finishPbf();
    }

    // stops the PBF writer and waits for its thread
    private void finishPbf() throws IOException {
        try {
            pbf.close(false);
            pbfThread.join();
        } catch( InterruptedException e ) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while completing " + name, e);
        }
        if( pbfFailure != null )
            throw new IOException("writing PBF to " + name + " failed", pbfFailure);
    }

    /**
     * Appends the nodes, ways and relations of another OSM file of any format.
     * A file that does not exist is ignored.
     */
    public void merge(File file) throws IOException, XMLStreamException {
        if( !file.exists() )
            return;
        commit();
        OSMInputFile in = new OSMInputFile(file);
        try {
            for( OSMElement element = in.getNext(); element != null; element = in.getNext() ) {
                pending.add(element);
                if( pending.size() >= MERGE_BATCH )
                    commit();
            }
            commit();
        } finally {
            in.close();
        }
    }

    private void checkOpen() {
        if( closed )
            throw new IllegalStateException("OSM file already closed: " + name);
    }
}
