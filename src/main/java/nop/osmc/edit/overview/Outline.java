/*
 * Reads boundary polygons from a simple text format, merges them into one area and draws that area
 * as a dashed closed line on the overview. The static load methods build the polygon, and the
 * constructor projects its lon/lat vertices into pixels for one zoom. intersects and includes test
 * a map area's rectangle against such a polygon.
 */
package nop.osmc.edit.overview;

import com.seisw.util.geom.Clip;
import com.seisw.util.geom.Poly;
import com.seisw.util.geom.PolyDefault;
import com.seisw.util.geom.PolySimple;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

import nop.Log;
import nop.osm.MapArea;
import nop.osmc.generator.mapnik.Proj;
import nop.osmc.generator.mapnik.Proj.LatLon;
import nop.osmc.generator.mapnik.Proj.Meter;
import nop.osmc.generator.mapnik.Proj.Pixel;

public class Outline {
	/**
	 * Dashed 2-pixel stroke: 5 pixels drawn, then 5 skipped.
	 */
	private static Stroke stroke = new BasicStroke( 2f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 1.0f, new float[] { 5f, 5f }, 0f );
	private Poly poly;
	private Color color;
	int[] x;
	int[] y;

	public Outline( Poly poly, Color color, Proj proj, int zoom ) {
		this.poly = poly;
		this.color = color;
		int points = poly.getNumPoints();
		// One extra slot repeats the first vertex so drawPolyline closes the ring.
		x = new int[points + 1];
		y = new int[points + 1];
		for( int i = 0; i < points; i++ ) {
			// The polygon's x is longitude and its y is latitude.
			LatLon ll = new LatLon( poly.getY( i ), poly.getX( i ) );
			Meter m = proj.latLonToMeters( ll, null );
			Pixel pos = proj.metersToPixels( m, zoom );
			x[i] = pos.x;
			y[i] = -pos.y;
		}
		x[points] = x[0];
		y[points] = y[0];
	}

	public void paint( Graphics2D g ) {
		g.setPaint( color );
		g.setStroke( stroke );
		g.drawPolyline( x, y, x.length );
	}

	public static Poly load( File polyFile ) {
		try {
			return load( new FileInputStream( polyFile ) );
		}
		catch( FileNotFoundException e ) {
			Log.log( "reading polygon file", e );
		}
		// A missing file yields null.
		return null;
	}

	/** Simple code to read a poly file, uses hardcoded separators for a simple input format. 
	 * This is doing a union of the input polygons, i.e. all polygons in a file are added up */
	public static Poly load( InputStream polyFile ) {
		Poly outline = null;
		try {
			BufferedReader in = new BufferedReader( new InputStreamReader( polyFile ) );
			in.readLine(); //skip title
			// next line starts the first polygon; a polygon starting with a "!" is a hole and not supported
			String line = in.readLine();
			// Each round reads one polygon: a header line, then coordinate lines, then END; a
			// further END ends the file.
			while( line != null && !( line.compareTo( "END" ) == 0 ) ) {
				if( line.startsWith( "!" ) ) {
					Log.error( "Outline cannot contain holes" );
					// Breaking here returns the union of the polygons read so far.
					break;
				}
				Poly poly = new PolySimple();
				line = in.readLine();
				while( line != null && !( line.compareTo( "END" ) == 0 ) ) {
					// Fields 1 and 2 are used because a line with leading whitespace, such as '
					// 8.5   47.3', splits into an empty first field.
					String[] parts = line.split( "\\s+" );
					poly.add( Double.parseDouble( parts[1] ), Double.parseDouble( parts[2] ) );
					line = in.readLine();
				}
				if( outline == null ) outline = new PolyDefault();
				// Each polygon is added to the running union, which starts from an empty
				// PolyDefault.
				outline = Clip.union( outline, poly );
				line = in.readLine();
			}
			in.close();
		}
		catch( Exception e ) {
			// Parse or read errors are logged, and the partial union, or null, is returned.
			Log.log( "reading polygon file stream", e );
		}
		return outline;
	}

	public static boolean intersects( Poly outline, MapArea seg ) {
		PolySimple poly = new PolySimple();
		poly.add( seg.getLonMin(), seg.getLatMin() );
		poly.add( seg.getLonMax(), seg.getLatMin() );
		poly.add( seg.getLonMax(), seg.getLatMax() );
		poly.add( seg.getLonMin(), seg.getLatMax() );
		// The map area becomes a lon/lat rectangle, and any overlap with the outline counts.
		Poly result = Clip.intersection( outline, poly );
		return !result.isEmpty();
	}

	public static boolean includes( Poly outline, MapArea seg ) {
		PolyDefault poly = new PolyDefault();
		poly.add( seg.getLonMin(), seg.getLatMin() );
		poly.add( seg.getLonMax(), seg.getLatMin() );
		poly.add( seg.getLonMax(), seg.getLatMax() );
		poly.add( seg.getLonMin(), seg.getLatMax() );
		Poly result = Clip.intersection( outline, poly );
		// The area counts as inside the outline only when clipping leaves the rectangle unchanged.
		return result.equals( poly );
	}
}
