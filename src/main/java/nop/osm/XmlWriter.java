/*
 * Streams OSM elements into an XML document on a background thread. The constructor writes the
 * header and the osm start element and starts the thread. write hands batches over through a queue
 * that is also the monitor for every wait and notify. run moves each batch out under that lock and
 * writes it outside the lock. close signals the end and waits for the thread to finish the
 * document.
 */
package nop.osm;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nop.Log;

public class XmlWriter implements Runnable {

    boolean running;
    boolean ok;
    boolean stopRequest;

    private String name;

    private OutputStream out;

    private XMLStreamWriter writer;

    private final LinkedList<OSMElement> queue = new LinkedList<OSMElement>();

    private ArrayList<OSMElement> data;

    XmlWriter( OutputStream stream, String version, String name ) throws XMLStreamException {

        this.name = name;

        out = stream;

        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        writer = factory.createXMLStreamWriter(out, "UTF-8");

        writer.writeStartDocument("UTF-8", "1.0");
        writer.writeStartElement("osm");
        writer.writeAttribute("version", version);
        writer.writeCharacters("\n");

        running = true;
        ok = true;
        new Thread(this, "Xml Writer "+name).start();
    }

    // if more data come as the write thread can handle then the caller
    // waits until the write thread has taken over the queued elements
    void write(Collection<OSMElement> data) {
        synchronized (queue) {
            if( !running )
                throw new IllegalStateException("writing to closed XmlWriter "+name );

            // Waits once when more than 2000 elements are queued, until run drains the queue.
            // After that single wait the batch is added whatever the queue size.
            if( queue.size() > 2000 ) {
                try {
                    queue.wait();
                } catch (InterruptedException e) { }
            }

            queue.addAll(data);
            queue.notify();
        }
    }

    void close() throws IOException {
        synchronized (queue) {
            // The thread first writes what is still queued and closes the stream; a write error
            // recorded in ok is then raised here as an IOException.
            stopRequest = true;
            queue.notify();
            while( running ) {
                try {
                    queue.wait();
                } catch (InterruptedException e) { }
            }
        }

        if( !ok )
            throw new IOException("Error writing XML to "+name);
    }

    @Override
    public void run() {
        data = null;
        while( running ) {
            synchronized (queue) {
                if( queue.isEmpty() ) {
                    // A stop request ends the loop only on an empty queue, so elements queued
                    // before close are still written.
                    if( stopRequest )
                        break;

                    try {
                        queue.wait();
                    } catch (InterruptedException e) { }

                    continue;
                }

                // regenerate data with more updates entries
                if( data == null || data.size() < queue.size() ) {
                    data = new ArrayList<OSMElement>( queue.size() );
                }

                // Moving the batch out and notifying lets a blocked write go on while this thread
                // writes without holding the lock.
                data.addAll(queue);
                queue.clear();
                queue.notify();
            }

            try {
                for( OSMElement element : data ) {

                    element.write(writer);
                    writer.writeCharacters("\n");
                }
            } catch (XMLStreamException e) {
                // An error ends the loop with ok false, so close throws and later write calls get
                // an IllegalStateException.
                Log.log("writing XML to "+name, e);
                ok = false;
                running = false;
            }

            data.clear();
        }

        try {
            // writeEndDocument closes the open osm element before the stream is flushed and
            // closed.
            writer.writeEndDocument();
            writer.flush();
            writer.close();
            out.close();
        } catch (XMLStreamException e) {
            Log.log("completing XML "+name, e);
            ok = false;
        } catch (IOException e) {
            Log.log("completing XML "+name, e);
            ok = false;
        }

        synchronized (queue) {
            running = false;
            queue.notify();
        }
    }
}
