package nop.osm;

import java.util.ArrayList;

/**
 * Gives the locations of nodes by id.
 */
public interface NodeStore {

    /** location of the node, null if unknown */
    NodeLocation getNode(long id);

    /** loads the given nodes so that the following getNode calls find them */
    void prepare(ArrayList<Long> ids);
}
