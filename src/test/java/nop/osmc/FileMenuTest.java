package nop.osmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import nop.ndsc.NDSC;
import nop.osmc.edit.Route;

/**
 * The Datei menu: Zwischenspeichern writes the changed tables, Beenden saves and quits, Abbruch ohne
 * Speichern quits and keeps the files (Protokoll anzeigen: MapComposerTest). The program runs in a
 * child JVM (main below), because quitting calls System.exit.
 */
public class FileMenuTest {

	/** runs the child on a work dir in a fresh temp folder; returns the Route.tbl it leaves */
	private static String run(String entry, int exitCode) throws Exception {
		File tmp = Files.createTempDirectory("filemenu").toFile();
		ProcessBuilder child = ComposerFixture.child(FileMenuTest.class, entry).inheritIO();
		// Inserted right after the java binary, so it is a JVM option and not a program argument.
		child.command().add(1, "-Djava.io.tmpdir=" + tmp.getPath()); // the child's work dir goes there
		assertEquals(exitCode, ComposerFixture.run(child));
		// Exactly one osmc folder: the work dir the child made through ComposerFixture.workDir.
		File[] dirs = tmp.listFiles((d, n) -> n.startsWith("osmc"));
		assertEquals(1, dirs.length);
		return ComposerFixture.read(new File(dirs[0], "Route.tbl"));
	}

	@Test
	public void zwischenspeichernWritesTheChangedTables() throws Exception {
		// 3 is the exit after the menu call returned: Zwischenspeichern saves but leaves the
		// program running.
		String routes = run("Zwischenspeichern", 3);
		assertTrue(routes, routes.contains("\"Alt\"") && routes.contains("\"Neu\""));
	}

	@Test
	public void beendenSavesAndQuits() throws Exception {
		String routes = run("Beenden", 0);
		assertTrue(routes, routes.contains("\"Alt\"") && routes.contains("\"Neu\""));
	}

	@Test
	public void abbruchQuitsAndKeepsTheFiles() throws Exception {
		// Route.tbl stays as NDSC.save wrote it before Neu was added.
		String routes = run("Abbruch ohne Speichern", 0);
		assertTrue(routes, routes.contains("\"Alt\""));
		assertFalse(routes, routes.contains("\"Neu\""));
	}

	private static void route(String name) {
		Route r = MapComposer.tblRoute.getAccessView().create();
		r.name = name;
		r.update();
	}

	/** the child JVM: starts the program, saves a route, adds another and clicks Datei › args[0]; 3: did not quit */
	public static void main(String[] args) throws Exception {
		ComposerFixture.exitOnError();
		ComposerFixture.start("autoComposerUpdate", "0");
		route("Alt");
		NDSC.save();
		route("Neu");
		// This entry opens no dialog and does not quit, so menu returns here and exit 3 marks
		// that.
		if (args[0].equals("Zwischenspeichern")) {
			ComposerFixture.menu("Datei", args[0]);
			System.exit(3);
		}
		// The other entries end the JVM from inside the click and Abbruch waits on a confirmation,
		// so the click runs on its own thread while main answers it.
		new Thread(() -> {
			try {
				ComposerFixture.menu("Datei", args[0]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}).start();
		if (args[0].startsWith("Abbruch")) {
			JOptionPane confirm = ComposerFixture.find(ComposerFixture.waitFor(
					w -> ComposerFixture.find(w, JOptionPane.class, c -> true) != null), JOptionPane.class, c -> true);
			// setValue on the event thread closes the dialog as if Yes had been pressed.
			SwingUtilities.invokeLater(() -> confirm.setValue(JOptionPane.YES_OPTION));
		}
		// The quitting entry has 20 s to end the JVM.
		Thread.sleep(20000);
		System.exit(1); // the entry did not quit
	}
}
