/*
 * Builds a chain of legs from a way's cached node locations and places marker nodes along it by
 * length. Each leg's dist is read as a running length from the way's start, so the last leg's dist
 * is the way's length. Marks are created first; resolveMarkers or randomizeMarker later place them
 * between the two legs that bracket a target length. mergeWith appends another way's legs onto the
 * same length scale.
 */
package nop.osm;

import java.util.ArrayList;
import java.util.Random;

import nop.osmc.generator.Statistics;

// contains the layout of a way to identify road parts

public class WayMarker {

    private static final int MARKER_DISTANCE = 80;
    private static Random randomizer = new Random(); 

    public ArrayList<OSMNode> marks = new ArrayList<OSMNode>();

    private ArrayList<Leg> legs;

    public WayMarker(NodeStore cache, long id, ArrayList<Long> nodes) {

        legs = new ArrayList<Leg>();

        Leg lastLeg = null;
        for( int j=0; j < nodes.size(); j++ ) {
            NodeLocation nl = cache.getNode(nodes.get(j));
            // Nodes missing from the cache are skipped. A leg with a NaN distance is only reported
            // and is still kept.
            if( nl == null )
                continue;

            lastLeg = new Leg( nl, lastLeg );
            if( Double.isNaN( lastLeg.dist ) )
                System.out.println("Infinity for way "+id+" segment ["+j+"] "+nodes.get(j) );
            legs.add(lastLeg);
        }
    }

    // copy with its own leg instances
    public WayMarker(WayMarker marker) {
        legs = new ArrayList<Leg>(marker.legs.size());
        for (Leg leg : marker.legs) {
            legs.add(new Leg(leg));
        }
    }

    public double getDistance() {
        if( legs.isEmpty() )
            return 0;
        return legs.get( legs.size()-1).dist;
    }

    /**
     * Widens box[2..5] as min lat, max lat, min lon, max lon over all legs, so the caller must
     * preset those four bounds; box[0] and box[1] are untouched.
     */
    public void getArea( double []box ) {
        for( int i=0; i < legs.size(); i++ ) {
            double lat = legs.get(i).lat;
            box[2] = Math.min(box[2], lat);
            box[3] = Math.max(box[3], lat);

            double lon = legs.get(i).lon;
            box[4] = Math.min(box[4], lon);
            box[5] = Math.max(box[5], lon);
        }
    }

    public OSMNode createMark(String markKey, String value, boolean primary) {
        // Primary marks are always accepted. Other marks need a way longer than (marks + 2) * 80,
        // so with one mark already present a second needs a distance above 240.
        if( !primary && ! ( getDistance() > ( marks.size() + 2 ) * MARKER_DISTANCE ) )
            return null;
        OSMNode marker = new OSMNode();
        marker.setTag(markKey, value);
        Statistics.registerTag(0, markKey, value);
        marks.add(marker);
        return marker;
    }

    public OSMNode createCenterMark(String markKey, String value) {
        double []box = new double[6];
        // These bounds lie outside any coordinate, so the first leg replaces them. With no legs
        // the center is (1000 - 1000) / 2 = 0 on both axes. The center mark is not added to marks.
        box[3] = -1000;	
        box[5] = -1000;
        box[2] = 1000;	
        box[4] = 1000;
        getArea(box);
        OSMNode marker = new OSMNode( (box[2] + box[3]) / 2, (box[4] + box[5]) / 2 );
        marker.setTag(markKey, value);
        Statistics.registerTag(0, markKey, value);

        return marker;
    }

    public void resolveMarkers() {
        if( marks.isEmpty() )
            return;

        // Spaces marks evenly with none at the ends: a length of 300 with two marks gives cutoffs
        // 100 and 200.
        double distance = getDistance() / (marks.size()+1);
        double cutoff = distance;
        for (OSMNode mark : marks) {
            createMarkerAtLength( cutoff, mark );
            cutoff += distance;
        }
    }

    public void randomizeMarker(long randomizerBase) {
        if( marks.isEmpty() || marks.size() > 1) {
            System.out.println("invalid number of markers in randomize");
            return;
        }

        // Reseeding the shared generator repeats the position for the same base; the cutoff lies
        // between 10% and 90% of the length.
        randomizer.setSeed(randomizerBase);
        double cutoff = getDistance() * ( randomizer.nextDouble()*0.8 + 0.1);
        createMarkerAtLength( cutoff, marks.get(0) );
    }

    private void createMarkerAtLength(double cutoff, OSMNode mark) {
        int limit = legs.size()-1;

        int i;
        // Stops at the first leg past the cutoff, or at the last leg. If the first leg is already
        // past it, i stays 0 and the mark keeps its location.
        for( i=0; i < limit; i++ ) {
            if( legs.get(i).dist > cutoff )
                break;
        }

        if( i > 0 ) {
            // Dists 100 and 200 with cutoff 150 give ratio 0.5, the midpoint of the two legs.
            double ratio = (cutoff - legs.get(i-1).dist) / (legs.get(i).dist - legs.get(i-1).dist);
            mark.setLocation(
                    legs.get(i-1).lat + ( legs.get(i).lat - legs.get(i-1).lat ) * ratio,
                    legs.get(i-1).lon + ( legs.get(i).lon - legs.get(i-1).lon ) * ratio, 0 );
        }
    }

    public boolean isEmpty() {
        return legs.isEmpty();
    }

    public boolean mergeWith(WayMarker marker) {

        if( marker == this || marker.legs == legs )
            return false;

        double baseDistance = getDistance();

        ArrayList<Leg> merged = new ArrayList<Leg>(legs.size() + marker.legs.size());
        merged.addAll(legs);

        int size = marker.legs.size();
        // The other way's first leg is not appended. The appended Leg objects are the other
        // marker's own and are changed by add, so merging a copy leaves the source marker as it
        // was.
        for (int i=1; i < size; i++) {
            Leg leg = marker.legs.get(i);
            leg.add(baseDistance);
            merged.add(leg);
        }

        legs = merged;
        return true;
    }

    @Override
    public String toString() {
        return "Marker "+ legs.size();
    }

}
