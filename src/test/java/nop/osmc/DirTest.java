/*
 * Tests how Dir maps file names to folders. setUp points user.dir at a temporary work folder and
 * sets a fresh NDSC.config. The default folders lie under the work folder, and checkDirs creates
 * them. The GARMIN and WEB settings override them: an absolute path is used as it is, and a
 * relative one lies below the work folder.
 */
package nop.osmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import nop.Config;
import nop.ndsc.NDSC;

public class DirTest {
	private static File work;

	@BeforeClass
	public static void setUp() throws Exception {
		work = Files.createTempDirectory("dirtest").toFile().getCanonicalFile();
		System.setProperty("user.dir", work.getPath());
		NDSC.config = new Config("ndsc.props", "test");
	}

	@Test
	public void defaultFoldersLieUnderTheWorkDirAndAreCreated() {
		assertEquals(new File(work, "data" + File.separator + "x_data.osm"), Dir.getDataFile("x_data.osm"));
		assertTrue(Dir.checkDirs());
		for (String name : new String[] { "data", "input", "intermediate", "garmin", "web", "dem" }) {
			assertTrue(name, new File(work, name).isDirectory());
		}
		// With an empty second name, getDemFile gives the srtm folder itself, which must exist
		// afterwards.
		File srtm = Dir.getDemFile("srtm", "");
		assertEquals(new File(work, "dem" + File.separator + "srtm"), srtm);
		assertTrue(srtm.isDirectory());
	}

	@Test
	public void settingsChooseTheFolders() throws Exception {
		File garmin = Files.createTempDirectory("garminout").toFile();
		NDSC.config.set(Dir.GARMIN, garmin.getPath());
		NDSC.config.set(Dir.WEB, "pub");
		try {
			assertEquals(new File(garmin, "gmapsupp.img"), Dir.getGarminFile("gmapsupp.img"));
			assertEquals(new File(work, "pub" + File.separator + "a.zip"), Dir.getWebFile("a.zip"));
		} finally {
			// Both settings are cleared so the other test sees the default folders.
			NDSC.config.set(Dir.GARMIN, (String) null);
			NDSC.config.set(Dir.WEB, (String) null);
		}
	}
}
