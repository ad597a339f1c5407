package nop.osmc.generator.navit;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nop.osmc.ComposerFixture;

/** The Navit style and configuration (NavitMapper) in the folder of the setting navitPath. */
public class NavitMapperTest {
	private static File navit;

	@BeforeClass
	public static void start() throws Exception {
		// The temporary folder becomes navitPath, so the template is read from there and navit.xml
		// is written there.
		navit = Files.createTempDirectory("navit").toFile();
		ComposerFixture.start("navitPath", navit.getPath());
	}

	@AfterClass
	public static void stop() throws Exception {
		ComposerFixture.stop();
	}

	/** navit.xml is written from navit_template.xml of the Navit folder */
	@Test
	public void configInNavitFolder() throws Exception {
		ComposerFixture.write(new File(navit, "navit_template.xml"), "<config>\n$TEXT3$\n</config>\n");
		assertTrue(new NavitMapper().generate());
		String xml = ComposerFixture.read(new File(navit, "navit.xml"));
		// The $TEXT3$ line must be replaced by the navigation block, while the template text
		// around it is kept unchanged.
		assertTrue(xml, xml.startsWith("<config>\n<navigation>\n") && xml.endsWith("</navigation>\n\n</config>\n"));
	}
}
