/*
 * Holds one map tile image, fetched from the configured overview tile server by its zoom/x/y name,
 * and draws it at its pixel origin with y negated.
 */
package nop.osmc.edit.overview;

import java.awt.Graphics2D;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;

import nop.ndsc.NDSC;

class MapTile {
	String name;
	int x;
	int y;
	Image img;

	MapTile( String name, int x, int y ) {
		this.name = name;
		this.x = x;
		this.y = y;
		try {
			ImageIcon icon = new ImageIcon( new URL( NDSC.config.get( "overviewUrl", "https://c.tile.openstreetmap.de/" ) + name + ".png" ) );
			img = icon.getImage();
		}
		catch( MalformedURLException e ) {
			// On a malformed URL the tile keeps no image.
			System.out.println( "cannot load tile" );
		}
	}

	public void paint( Graphics2D g ) {
		g.drawImage( img, x, -y, null );
	}
}
