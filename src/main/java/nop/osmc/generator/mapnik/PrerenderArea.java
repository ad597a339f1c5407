/*
 * Breaks a longitude/latitude box into smaller boxes for the prerender list and prints each box as
 * one line.
 */
package nop.osmc.generator.mapnik;

import java.io.PrintWriter;
import java.util.ArrayList;

import nop.osmc.edit.Region;

/**
 * Tools zur Zerlegung von Gebieten für das Prerendern
 */
public class PrerenderArea {
	private double lonMin,lonMax,latMin,latMax;
	
	public PrerenderArea(double lonMin, double lonMax, double latMin, double latMax){
		this.lonMin = lonMin;
		this.lonMax = lonMax;
		this.latMin = latMin;
		this.latMax = latMax;
	}

	public PrerenderArea(Region reg ) {
		this.lonMin=reg.lonMin;
		this.lonMax=reg.lonMax;
		this.latMin=reg.latMin;
		this.latMax=reg.latMax;
	}

	/**
	 * Works breadth-first: each round subdivides the children of the last round, and boxes already
	 * small enough go to the result. For example, a 4x3 degree box with limit 6 becomes two 2x3
	 * boxes (area 6 is not below 6), and then four 2x1.5 boxes with area 3.
	 */
	public ArrayList<PrerenderArea> split(double limit){
		ArrayList<PrerenderArea> done = new ArrayList<PrerenderArea>();
		ArrayList<PrerenderArea> todo = new ArrayList<PrerenderArea>();
		ArrayList<PrerenderArea> process = new ArrayList<PrerenderArea>();
		process.add(this);
		while ( ! process.isEmpty() ){
			for (PrerenderArea area:process ){
				if ( ! area.subdivide(todo,limit )){
					done.add( area );
				}
			}
			process = todo;
			todo = new ArrayList<PrerenderArea>();
		}
		return done;
	}

	/**
	 * Teile das Gebiet ggf. weiter auf
	 * 
	 * @param todo Liste der noch zu bearbeitenden Objekte
     * @return true wenn das Gebiet noch unterteilt werden muss 
	 */
	private boolean subdivide(ArrayList<PrerenderArea> todo,double limit) {
		double lonDiff = lonMax-lonMin;
		double latDiff = latMax-latMin;
		// The area in square degrees is floored, so 5.9 counts as 5. The longer side is halved,
		// and latitude is halved when the sides are equal.
		double size = Math.floor( lonDiff * latDiff );
		if ( size < limit ){
			return false;
		}
		if ( lonDiff > latDiff ){
			double div = (lonMin+lonMax)/2.0;
			todo.add( new PrerenderArea( lonMin,div,latMin,latMax ));
			todo.add( new PrerenderArea( div,lonMax,latMin,latMax ));
		}
		else{
			double div = (latMin+latMax)/2.0;
			todo.add( new PrerenderArea( lonMin,lonMax,latMin,div ));
			todo.add( new PrerenderArea( lonMin,lonMax,div,latMax ));			
		}
		return true;
	}

	public void print(PrintWriter out) {
		out.print(lonMin);
		out.print(" ");
		out.print(latMin);
		out.print(" ");
		out.print(lonMax);
		out.print(" ");
		out.print(latMax);
		// Prints the box as lonMin latMin lonMax latMax, then the fixed zoom range 13 to 16.
		out.println(" 13 16");	
	}
}
