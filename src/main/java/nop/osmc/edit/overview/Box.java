/*
 * Draws a named lon/lat rectangle over the overview map. The constructor converts its corners to
 * projected meters once. paint turns them into pixels for the requested zoom, negates y for
 * drawing, fills the box translucently and outlines it in black.
 */
package nop.osmc.edit.overview;

import java.awt.Color;
import java.awt.Graphics2D;

import nop.osmc.generator.mapnik.Proj;
import nop.osmc.generator.mapnik.Proj.LatLon;
import nop.osmc.generator.mapnik.Proj.Meter;
import nop.osmc.generator.mapnik.Proj.Pixel;

class Box {
	String name;
	Color color;
	Meter ll;
	Meter ur;

	Box( Proj proj, String name, double lonMin, double latMin, double lonMax, double latMax, Color color ) {
		this.name = name;
		// Alpha 128 makes the fill half transparent so the map tiles beneath stay visible.
		this.color = new Color( color.getRed(), color.getGreen(), color.getBlue(), 128 );
		this.ll = proj.latLonToMeters( new LatLon( latMin, lonMin ), null );
		this.ur = proj.latLonToMeters( new LatLon( latMax, lonMax ), null );
	}

	public String getName() {
		return name;
	}

	public void paint( Graphics2D g, Proj proj, int zoom, boolean showName ) {
		Pixel pLl = proj.metersToPixels( ll, zoom );
		Pixel pUr = proj.metersToPixels( ur, zoom );
		g.setPaint( color );
		int width = pUr.x - pLl.x;
		int height = pUr.y - pLl.y;
		// white boxes are only outlined, not filled
		if( ( color.getRGB() & 0x00ffffff ) != 0x00ffffff ) g.fillRect( pLl.x, -pUr.y, width, height );
		g.setPaint( Color.BLACK );
		g.drawRect( pLl.x, -pUr.y, width, height );
		// The label sits 10 pixels right of and 20 pixels below the box's top-left corner.
		if( showName ) g.drawString( name, pLl.x + 10, -pUr.y + 20 );
	}
}
