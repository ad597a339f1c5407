package nop.osm;

/**
 * A place given in degrees.
 */
public interface NodeLocation {

    double getLat();

    double getLon();
}
