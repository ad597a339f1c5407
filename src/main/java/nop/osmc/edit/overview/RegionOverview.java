/*
 * Non-modal dialog showing regions as colored boxes over map tiles, scaled to fit the window.
 * refresh collects the boxes and their common lon/lat bounds, picks the zoom, and loads sub-map or
 * profile outlines. It then starts the tile loader thread and repaints, and the Canvas paints
 * tiles, then boxes, then outlines. proj, zoom, mLl and mUr are public because the loader reads
 * them from its own thread.
 */
package nop.osmc.edit.overview;

import com.seisw.util.geom.Poly;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JPanel;

import nop.Log;
import nop.gui.AbstractDialog;
import nop.gui.LayoutSaver;
import nop.ndsc.NDSC;
import nop.osmc.Dir;
import nop.osmc.MapComposer;
import nop.osmc.edit.Profile;
import nop.osmc.edit.Region;
import nop.osmc.edit.garmin.SubMap;
import nop.osmc.generator.mapnik.Proj;
import nop.osmc.generator.mapnik.Proj.LatLon;
import nop.osmc.generator.mapnik.Proj.Meter;
import nop.osmc.generator.mapnik.Proj.Pixel;

public class RegionOverview extends AbstractDialog {
	private MapTileLoader loader;
	private ArrayList<Box> boxes;
	private ArrayList<Outline> outlines;
	public Proj proj = new Proj();
	public int zoom;
	public Meter mLl;
	public Meter mUr;
	private Profile filter; // currently displayed profile shapes

	public RegionOverview() {
		super( NDSC.getMain(), "Regionen", false );
		boxes = new ArrayList<Box>();
		outlines = new ArrayList<Outline>();
		Canvas canvas = new Canvas();
		canvas.setBackground( Color.WHITE );
		canvas.setPreferredSize( new Dimension( 600, 600 ) );
		getContentPane().add( canvas );
		loader = new MapTileLoader( this );
		pack();
		new LayoutSaver( "RegionOverviewDialog", this );
	}

	@Override
	public void actionCancel() {
		setVisible( false );
	}

	@Override
	public void actionOK() {
		setVisible( false );
	}

	public void display( Profile filter ) {
		this.filter = filter;
		refresh();
		setVisible( true );
	}

	public void refresh() {
		// The minimum corner starts at 360 so any real coordinate replaces it.
		LatLon ll = new LatLon( 360, 360 );
		LatLon ur = new LatLon();
		boxes.clear();
		Region region = MapComposer.rg.goTop();
		while( !MapComposer.rg.eof() ) {
			// Without a profile, regions flagged show are drawn; with one, every region the
			// profile contains is drawn regardless of that flag.
			if( ( filter != null || region.show ) && ( filter == null || filter.contains( region ) ) ) {
				Box box = new Box( proj, region.name, region.lonMin, region.latMin, region.lonMax, region.latMax, region.color );
				boxes.add( box );
				ll.lat = Math.min( ll.lat, region.latMin );
				ll.lon = Math.min( ll.lon, region.lonMin );
				ur.lat = Math.max( ur.lat, region.latMax );
				ur.lon = Math.max( ur.lon, region.lonMax );
			}
			region = MapComposer.rg.skip();
		}
		mLl = proj.latLonToMeters( ll, null );
		mUr = proj.latLonToMeters( ur, null );
		Dimension size = getSize();
		// Zoom rises until the bounds no longer fit the dialog, then steps back one, giving the
		// largest fitting zoom; if even zoom 18 fits, the loop ends at 19 and 18 is used.
		for( zoom = 1; zoom < 19; zoom++ ) {
			Pixel pLl = proj.metersToPixels( mLl, zoom );
			Pixel pUr = proj.metersToPixels( mUr, zoom );
			int width = pUr.x - pLl.x;
			int height = pUr.y - pLl.y;
			if( width > size.getWidth() || height > size.getHeight() ) break;
		}
		zoom--;
		outlines.clear();
		if( filter != null ) {
			// Restricts the sub maps to those of the displayed profile.
			MapComposer.sm.setFilter( "profile", filter.id );
			SubMap map = MapComposer.sm.goTop();
			while( !MapComposer.sm.eof() ) {
				Poly poly = Outline.load( Dir.getInputFile( map.poly ) );
				if( poly != null ) outlines.add( new Outline( poly, map.color, proj, zoom ) );
				else Log.error( "Invalid polygon name for sub map: " + map.poly );
				map = MapComposer.sm.skip();
			}
			if( outlines.isEmpty() ) {
				Poly poly = filter.readOutline();
				// show without sub maps
				if( poly != null ) outlines.add( new Outline( poly, Color.RED, proj, zoom ) );
			}
		}
		// Cached tiles of other zooms are dropped before loading, and each refresh starts a new
		// loader thread.
		loader.prune( zoom );
		new Thread( loader ).start();
		repaint();
	}

	class Canvas extends JPanel {
		@Override
		public void paintChildren( Graphics gr ) {
			Pixel pLl = proj.metersToPixels( mLl, zoom );
			Pixel pUr = proj.metersToPixels( mUr, zoom );
			Graphics2D g = (Graphics2D) gr;
			Dimension size = getSize();
			// Centers the bounds in the panel; y uses pUr.y because drawing negates pixel y, so
			// the top edge lands near the panel's top.
			g.translate( -pLl.x + ( size.width - ( pUr.x - pLl.x ) ) / 2, pUr.y + ( size.height - ( pUr.y - pLl.y ) ) / 2 );
			g.setFont( new Font( "Verdana", Font.PLAIN, 16 ) );
			for( MapTile tile : loader.getTiles() ) {
				tile.paint( g );
			}
			for( Box box : boxes ) {
				// Names are shown only when more than one box is drawn.
				box.paint( g, proj, zoom, boxes.size() > 1 );
			}
			for( Outline outline : outlines ) {
				outline.paint( g );
			}
		}
	}
}
