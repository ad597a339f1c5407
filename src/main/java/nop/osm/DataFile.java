package nop.osm;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Target of generated OSM data. Writes form a transaction: written elements stay
 * changeable (and removable) until commit.
 */
public interface DataFile {

    /** adds the element to the pending transaction */
    void write(OSMElement element);

    /** drops the element from the pending transaction */
    void remove(OSMElement element);

    /** hands the pending elements to the output */
    void commit() throws XMLStreamException;

    /** completes the file and waits until it is written */
    void conclude() throws IOException, XMLStreamException;
}
