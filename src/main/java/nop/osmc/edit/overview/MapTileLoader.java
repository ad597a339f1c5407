/*
 * Fetches the background map tiles that cover the region overview's current bounds, running on a
 * separate thread started by the dialog. Tiles are cached by name, so a refresh only creates the
 * missing ones. prune drops tiles of other zooms, and getTiles hands the painter a copy of the
 * cache.
 */
package nop.osmc.edit.overview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import nop.osmc.generator.mapnik.Proj.Pixel;
import nop.osmc.generator.mapnik.Proj.Tile;

class MapTileLoader implements Runnable {
	private Hashtable<String, MapTile> tileCache;
	private RegionOverview regionOverview;

	public MapTileLoader( RegionOverview regionOverview ) {
		this.regionOverview = regionOverview;
		tileCache = new Hashtable<String, MapTile>();
	}

	public void prune( int zoom ) {
		String zoomFilter = Integer.toString( zoom );
		Iterator<String> iterator = tileCache.keySet().iterator();
		while( iterator.hasNext() ) {
			String key = iterator.next();
			// Keeps only keys whose name starts with the zoom number.
			if( !key.startsWith( zoomFilter ) ) iterator.remove();
		}
	}

	@Override
	public void run() {
		Pixel pLl = regionOverview.proj.metersToPixels( regionOverview.mLl, regionOverview.zoom );
		Pixel pUr = regionOverview.proj.metersToPixels( regionOverview.mUr, regionOverview.zoom );
		Tile tLl = regionOverview.proj.pixelsToTile( pLl );
		Tile tUr = regionOverview.proj.pixelsToTile( pUr );
		for( int x = tLl.x; x <= tUr.x + 1; x++ ) {
			// The range extends one tile column and two tile rows past the upper-right tile.
			for( int y = tLl.y; y <= tUr.y + 2; y++ ) {
				// tile server counts y from the top
				String name = regionOverview.zoom + "/" + x + "/" + ( (int) ( Math.pow( 2, regionOverview.zoom ) - y ) );
				// For zoom 3, x 4 and y 2 the name is 3/4/6, since 2^3 - 2 = 6.
				if( !tileCache.containsKey( name ) ) {
					MapTile m = new MapTile( name, x * 256, y * 256 );
					tileCache.put( name, m );
					// Repaints after each new tile so the view fills in progressively.
					regionOverview.repaint();
				}
			}
		}
	}

	public Collection<MapTile> getTiles() {
		return new ArrayList<MapTile>( tileCache.values() );
	}
}
