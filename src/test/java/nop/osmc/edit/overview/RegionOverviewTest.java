/*
 * A local HTTP server returns one flat green PNG for every tile path and records each requested
 * path. The program is started with overviewUrl pointing at that server. Each test creates
 * regions, or a profile with a sub-map, and opens the overview by its button. It then waits until
 * the tile requests settle, paints the content pane into an image and counts the pixels near given
 * colours.
 */
package nop.osmc.edit.overview;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import nop.ndsc.Editor;
import nop.osmc.ComposerFixture;
import nop.osmc.Dir;
import nop.osmc.MapComposer;
import nop.osmc.edit.Profile;
import nop.osmc.edit.Region;
import nop.osmc.edit.garmin.SubMap;

/**
 * The region overview draws the regions, and for a profile its sub-map outlines, over the map tiles
 * of the setting overviewUrl, here from a local tile server.
 */
public class RegionOverviewTest {

	private static final Color TILE = new Color(0, 200, 0);
	private static HttpServer tiles;
	/**
	 * Filled on the server's handler thread while the test thread reads its size.
	 */
	private static final List<String> requested = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 256; x++) {
			for (int y = 0; y < 256; y++) {
				tile.setRGB(x, y, TILE.getRGB());
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(tile, "png", png);
		// Port 0 lets the system choose a free port, which is read back from getAddress to build
		// the overviewUrl.
		tiles = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		tiles.createContext("/", ex -> {
			requested.add(ex.getRequestURI().getPath());
			ex.sendResponseHeaders(200, png.size());
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		tiles.start();
		ComposerFixture.start("overviewUrl", "http://localhost:" + tiles.getAddress().getPort() + "/tiles/");
	}

	@AfterClass
	public static void stop() throws Exception {
		ComposerFixture.stop();
		tiles.stop(0);
	}

	/**
	 * Adds a 1x1 degree box with its south-west corner at lon/lat, drawn blue.
	 */
	private static Region region(String name, double lon, double lat, boolean show) {
		Region r = MapComposer.tblRegion.getAccessView().create();
		r.name = name;
		r.lonMin = lon;
		r.lonMax = lon + 1;
		r.latMin = lat;
		r.latMax = lat + 1;
		r.color = Color.BLUE;
		r.show = show;
		r.update();
		return r;
	}

	/** waits for the tiles and paints the overview's canvas */
	private static BufferedImage paint(int tileCount) throws Exception {
		RegionOverview overview = MapComposer.overview;
		// Polls every 300 ms until at least tileCount paths have come in and the count stayed the
		// same over one poll, for at most 100 rounds (about 30 s). n starts at -1, so the first
		// round always sleeps.
		for (int i = 0, n = -1; i < 100 && (requested.size() < tileCount || requested.size() != n); i++) {
			n = requested.size();
			Thread.sleep(300);
		}
		BufferedImage img = new BufferedImage(overview.getContentPane().getWidth(), overview.getContentPane().getHeight(),
				BufferedImage.TYPE_INT_RGB);
		// Painting runs on the Swing thread; the image size was read from the content pane just
		// before.
		SwingUtilities.invokeAndWait(() -> overview.getContentPane().paint(img.getGraphics()));
		return img;
	}

	private static int count(BufferedImage img, Color c) {
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				// Compares blue, green and red, taken from the low, middle and high bytes of the
				// RGB value, each within 2 of the target.
				if (Math.abs((img.getRGB(x, y) & 0xff) - c.getBlue()) < 3 && Math.abs((img.getRGB(x, y) >> 8 & 0xff) - c.getGreen()) < 3
						&& Math.abs((img.getRGB(x, y) >> 16 & 0xff) - c.getRed()) < 3) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void mainWindowButtonShowsShownRegionsOverTiles() throws Exception {
		region("Taunus", 8.0, 50.0, true);
		region("Odenwald", 8.5, 49.3, true);
		region("Versteckt", 20.0, 10.0, false);
		// Cleared just before the click so that only this window's tile requests are counted.
		requested.clear();
		SwingUtilities.invokeLater(ComposerFixture.button(MapComposer.getInstance(), "Regionsübersicht")::doClick);
		Window w = ComposerFixture.waitFor(x -> x == MapComposer.overview);
		int zoom = MapComposer.overview.zoom;
		BufferedImage img = paint(4);
		w.setVisible(false);

		assertTrue(zoom > 3);
		assertTrue(requested.toString(), requested.stream().filter(p -> p.matches("/tiles/" + zoom + "/\\d+/\\d+\\.png")).count() >= 4);
		assertTrue(count(img, TILE) > 1000);                        // tiles around the regions
		// Blue (0,0,255) drawn at half strength over the green tile (0,200,0) gives about
		// (0,100,127): 200/2 for green and 255/2 for blue.
		assertTrue(count(img, new Color(0, 100, 127)) > 1000);      // blue boxes over green tiles
	}

	@Test
	public void profileEditorButtonAddsSubMapOutlines() throws Exception {
		Region r = region("Rhön", 9.5, 50.2, false);
		// The polygon file holds a name, ring 1, the four lon/lat corners of the box 9.6–10.4 by
		// 50.3–51.1, then END for the ring and END for the file.
		ComposerFixture.write(Dir.getInputFile("rhoen.poly"), "rhoen\n1\n   9.6 50.3\n   10.4 50.3\n   10.4 51.1\n   9.6 51.1\nEND\nEND\n");
		Profile p = MapComposer.tblProfile.getAccessView().create();
		p.name = "Rhön";
		// The profile lists its region ids, each enclosed in ^. This region has show false, yet it
		// is drawn for the profile, as the check below expects.
		p.regionIDs = "^" + r.id + "^";
		p.update();
		SubMap map = MapComposer.tblSubMap.getAccessView().create();
		map.profile.set(p.id);
		map.poly = "rhoen.poly";
		map.color = Color.MAGENTA;
		map.update();
		Editor<?> ed = MapComposer.tblProfile.getEditor();
		SwingUtilities.invokeLater(() -> MapComposer.tblProfile.getLister().getPanel().edit(0, Editor.Action.EDIT));
		ComposerFixture.waitFor(x -> x == ed);
		requested.clear();
		SwingUtilities.invokeLater(ComposerFixture.button(ed, "Regionsübersicht")::doClick);
		ComposerFixture.waitFor(x -> x == MapComposer.overview);
		BufferedImage img = paint(4);

		assertTrue(count(img, new Color(0, 100, 127)) > 100);      // the profile's region
		assertTrue(count(img, Color.MAGENTA) > 200);                // dashed sub map outline
	}
}
