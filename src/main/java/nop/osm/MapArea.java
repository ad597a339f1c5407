package nop.osm;

/**
 * A rectangular area given in degrees.
 */
public interface MapArea {

    double getLonMin();

    double getLonMax();

    double getLatMin();

    double getLatMax();
}
