package nop.osmc.generator.mapnik;

import java.util.ArrayList;

public class Proj {
	private static ArrayList<Double> areaSizes;
	private static ArrayList<Integer> zoomLevels;



	public static class LatLon{ 
		public double lat,lon;
		public LatLon(){
		}
		public LatLon(double lat,double lon){
			this.lat=lat; this.lon=lon;
		}
		public void set(double lat, double lon ){
			this.lat=lat; this.lon=lon;
		}
		
		public String toString(){
			return "LatLon("+lat+","+lon+")";
		}
	}
	
	public static class Meter{ 
		public double x,y;
		
		public void set(double x, double y){
			this.x=x;this.y=y;
		}
		
		public String toString(){
			return "Meter("+x+","+y+")";
		}
	}
	
	public static class Pixel{
		public int x,y;
		
		public String toString(){
			return "Pixel("+x+","+y+")";
		}
	}

	public static class Tile{
		public int x,y;

		public Tile(){} 
		public Tile(Tile old){ x=old.x;y=old.y; }
		
		public Tile getGoogleTile( int zoom ){
			Tile t = new Tile(this);
			// Flips y between the TMS and Google row order. At zoom 2, y 0 becomes 3.
			t.y = (int) ( Math.pow(2,zoom)-1-y );
			return t;
		}
	}
	
	public static final int tileSize = 256;
	private double initialResolution = 2 * Math.PI * 6378137 / tileSize;
	// 156543.03392804097 for tileSize 256 pixels
	private double originShift = 2 * Math.PI * 6378137/2.0;
	// 20037508.342789244   
	

	/**
	 * Converts given lat/lon in WGS84 Datum to XY in Spherical Mercator EPSG:900913
	 */
	public Meter latLonToMeters( LatLon ll, Meter meter ){
		if ( meter == null ){
			meter = new Meter();
		}
	    // lon 180 gives x = originShift = 20037508.34. lat ±90 makes y infinite.
	    meter.x = ll.lon * originShift / 180.0;
	    meter.y = Math.log(Math.tan((90 + ll.lat)*Math.PI/360.0))/(Math.PI/180.0);
	    meter.y = meter.y * originShift / 180.0;
	    return meter;
	}

	/**
	 * Converts XY point from Spherical Mercator EPSG:900913 to lat/lon in WGS84 Datum
	 */
	public LatLon metersToLatLon( Meter m, LatLon ll ){
		if ( ll == null ){
			ll = new LatLon();
		}
		ll.lon = (m.x / originShift) * 180.0;
		ll.lat = (m.y / originShift) * 180.0;
		// 57.29577951 is 180/π. This inverts the tan/log step of latLonToMeters.
		ll.lat = 57.295779513082320 * (2.0 * Math.atan(Math.exp(ll.lat*Math.PI/180.0))- 
			    Math.PI/2.0);
		return ll;
	}
	
	/**
	 * Converts EPSG:900913 to pyramid pixel coordinates in given zoom level
	 */
	public Pixel metersToPixels( Meter m,int zoom ){
		Pixel pix = new Pixel();
		double res = Resolution( zoom );
		// Shifts the origin to the lower-left corner so that x and y are not negative. The
		// fraction is truncated.
		pix.x = (int) ((m.x + originShift) / res);
	    pix.y = (int) ((m.y + originShift) / res);
	    return pix;
	}

	/**
	 * Returns a tile covering region in given pixel coordinates
	 */
	public Tile pixelsToTile( Pixel p ){
		Tile tile = new Tile();
		// Pixel 256 gives tile 0, pixel 257 gives tile 1, and pixel 0 gives −1.
		tile.x = (int)( Math.ceil( (double) p.x / tileSize ) - 1 );
		tile.y = (int)( Math.ceil( (double) p.y / tileSize ) - 1 );
		return tile;
	}
	
	/**
	 * Resolution (meters/pixel) for given zoom level (measured at Equator)
	 */
	double Resolution( double zoom ){
		return initialResolution / Math.pow( 2, zoom);
	}
	
	/**
	 * Returns the zoom just before the first one whose resolution is finer than pixelSize, or 1 if
	 * none is found below 18.
	 */
	public double ZoomForPixelSize( double pixelSize ) {
		for (double i=1; i < 18; i+=1.) {
			if (pixelSize > Resolution(i)){
				return i-1;
			}
		}
	return 1;
	}

	public double ZoomForLatLonSize(LatLon ll){
		return 1;
	}
	
	
	public static void main( String args[] ){
		Proj proj = new Proj();
		Meter mLu= proj.latLonToMeters(new LatLon(52 ,11  ),null);
	    LatLon ll= proj.metersToLatLon(mLu,null);
	    System.out.println(ll.lat+","+ll.lon);
	}
	
	/**
	 * Ermittle Zoomfaktor für gegebene Kartenausschnittgröße beim Rendern
	 * Achtung nur eine grobe Schätzung
	 * @param size Maximale Breite oder Höhe des Ausschnittes
	 */
	public static int getZoomForAreaSizeLL( double size ){
		if ( zoomLevels == null ){
			zoomLevels= new ArrayList<Integer>(); 
			areaSizes= new ArrayList<Double>(); 
			// The thresholds are 60/2^(zoom−4): zoom 10 gives 0.9375°, and each step halves it,
			// down to zoom 15 at 0.0293°.
			for ( int zoom=10; zoom < 16; zoom++ ){
				zoomLevels.add(zoom);
				areaSizes.add(60/Math.pow(2,zoom-4));				
			}
		}
		int zoom = 0;
		for ( int i=0; i < areaSizes.size();i++){
			// The first threshold that size exceeds wins. A size of 0.5 gives 11, anything above
			// 0.9375 gives 10, and sizes below all thresholds give 15.
			if ( size > areaSizes.get(i)){
				zoom = zoomLevels.get(i);
				break;
			}
		}
		if ( zoom == 0 ) zoom=15;
		return zoom;
	}
}
