package nop.osmc;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

import nop.ndsc.Editor;
import nop.osmc.edit.Route;

/**
 * Hilfe › Anleitung and the Browse and Übersetzen buttons of RouteEdit open their URL in the browser:
 * here the stand-in stubs/browser/xdg-open, first on the PATH of a child JVM (main below).
 */
public class HelpTest {

	@Test
	public void urlsGoToTheBrowser() throws Exception {
		File log = Files.createTempFile("browser", ".log").toFile();
		ProcessBuilder child = ComposerFixture.child(HelpTest.class, log.getPath()).inheritIO();
		// The stub folder comes first on PATH, so the program's browser call finds xdg-open there;
		// it writes each URL as a line to BROWSER_STUB_LOG.
		child.environment().put("PATH", new File("stubs/browser").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		child.environment().put("BROWSER_STUB_LOG", log.getPath());
		assertEquals(0, ComposerFixture.run(child));
		// One line per click, in click order; the space in the route name is encoded as %20.
		assertEquals("http://composer.example/index.php/MC/Anleitung\n"
				+ "http://www.openstreetmap.org/browse/relation/4711\n"
				+ "http://translate.google.com/#auto/de/Roter%20Weg\n", ComposerFixture.read(log));
	}

	/** waits until the browser log has the given number of lines */
	private static void waitForUrls(File log, int lines) throws Exception {
		// The -1 keeps the empty part after a final newline: "a\n" splits into 2 parts, so waiting
		// for 1 line stops there. Gives up after 10 s without failing.
		for (int i = 0; i < 100 && ComposerFixture.read(log).split("\n", -1).length <= lines; i++) {
			Thread.sleep(100);
		}
	}

	/** the child JVM: starts the program and clicks */
	public static void main(String[] args) throws Exception {
		ComposerFixture.exitOnError();
		File log = new File(args[0]);
		ComposerFixture.start();
		ComposerFixture.menu("Hilfe", "Anleitung");
		waitForUrls(log, 1);
		Route route = MapComposer.tblRoute.getAccessView().create();
		// 4711 is the relation id that Browse must open.
		route.osmId = 4711;
		route.name = "Roter Weg";
		route.update();
		Editor<?> ed = MapComposer.tblRoute.getEditor();
		// Row 0 is the only route in this fresh work dir.
		SwingUtilities.invokeLater(() -> MapComposer.tblRoute.getLister().getPanel().edit(0, Editor.Action.EDIT));
		ComposerFixture.waitFor(w -> w == ed);
		SwingUtilities.invokeAndWait(ComposerFixture.button(ed, "Browse")::doClick);
		waitForUrls(log, 2);
		SwingUtilities.invokeAndWait(ComposerFixture.button(ed, "Übersetzen")::doClick);
		waitForUrls(log, 3);
		System.exit(0);
	}
}
