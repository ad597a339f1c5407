package nop.osmc;

import static nop.osmc.ComposerFixture.button;
import static nop.osmc.ComposerFixture.file;
import static nop.osmc.ComposerFixture.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import nop.ndsc.Editor;
import nop.ndsc.NDSC;
import nop.osmc.edit.DataWizard;
import nop.osmc.edit.RegionEdit;
import nop.osmc.generator.GenerateJobTest;

/**
 * Jobs of the main window on the sample work directory (with the servers of GenerateJobTest), started
 * from its menus and buttons: the generation of the selected profile in a child JVM (whose current
 * directory is the work directory, which the regions' relative file names need), then in this JVM
 * the TYP file and the data source assistant of a region.
 */
public class GuiJobsTest {
	/**
	 * Absolute, because the child runs in the work dir and a relative path would resolve against
	 * it.
	 */
	private static final File TARGET = new File(System.getProperty("osmc.target", "target")).getAbsoluteFile();
	private static HttpServer files;
	private static File work;
	private static String generated;
	private static MapComposer frame;

	@BeforeClass
	public static void start() throws Exception {
		// Must come first: work is read from ComposerFixture.dir, which this sets up.
		files = GenerateJobTest.sampleWithServers();
		work = ComposerFixture.dir;
		File log = new File(work, "gui.out");
		// The child's stdout and stderr go into one log, added after its exit code for the
		// assertion messages.
		ProcessBuilder pb = ComposerFixture.child(GuiJobsTest.class).directory(work).redirectErrorStream(true).redirectOutput(log);
		// stubs/bin comes first on PATH, so programs the generation calls by name are found there.
		pb.environment().put("PATH", new File(TARGET, "stubs/bin").getPath() + File.pathSeparator + System.getenv("PATH"));
		pb.environment().put("REG_STUB_FILE", new File(work, "registry.txt").getPath());
		// The whole generation runs once before any test; the text starts with "0\n" when the
		// child exited 0.
		generated = ComposerFixture.run(pb) + "\n" + read(log);
		// This JVM opens its own window on the work dir only after the child has ended.
		frame = ComposerFixture.open();
		MapComposer.updateData();
		selectProfile();
	}

	/** Child JVM: selects profile "Test" in the main window, clicks "Generieren" and waits for the status line's result. */
	public static void main(String[] args) throws Exception {
		ComposerFixture.exitOnError();
		frame = ComposerFixture.open();
		MapComposer.updateData();
		selectProfile();
		AbstractButton generate = button(frame, "Generieren");
		// The first JLabel in the button's container is taken as the status line.
		JLabel status = ComposerFixture.find(generate.getParent(), JLabel.class, l -> true); // the status line beside it
		// Later, so that this thread keeps polling the label while the job runs.
		SwingUtilities.invokeLater(generate::doClick);
		// At most 5 minutes; without "Fertig nach" in the status by then the child exits with 1.
		long end = System.currentTimeMillis() + 300000;
		while (!status.getText().matches(".*(Fertig|Fehler).*") && System.currentTimeMillis() < end)
			Thread.sleep(200);
		System.out.println("status: " + status.getText());
		System.exit(status.getText().contains("Fertig nach") ? 0 : 1);
	}

	private static void selectProfile() throws Exception {
		// Row 0 of the profile list is selected in the child and in this JVM alike.
		SwingUtilities.invokeAndWait(() -> MapComposer.tblProfile.getLister().getPanel().getList().setRowSelectionInterval(0, 0));
	}

	@AfterClass
	public static void stop() throws Exception {
		files.stop(0);
		ComposerFixture.stop();
	}

	@Test
	public void generate() throws Exception {
		assertTrue(generated, generated.startsWith("0\n") && generated.contains("status:   Fertig nach"));
		for (String f : new String[] { "80000000.img", "80000001.img", "80000002.img", "80000003.img", "gmapsupp.img" })
			file("garmin/" + f);
	}

	@Test
	public void typFile() throws Exception {
		// Old outputs are deleted first, so file() below proves this run wrote them.
		new File(work, "data/80000000.txt").delete();
		new File(work, "garmin/80000000.typ").delete();
		// The assertions right after need both files written before menu returns.
		ComposerFixture.menu("Werkzeuge", "TYP File erzeugen");
		assertTrue(read(file("data/80000000.txt")).contains("FID=80"));
		file("garmin/80000000.typ");
	}

	@Test
	public void dataWizard() throws Exception {
		SwingUtilities.invokeAndWait(button(frame, "Regionen")::doClick);
		RegionEdit ed = (RegionEdit) MapComposer.tblRegion.getEditor();
		// Row 2 is expected to be the region API; later, so this thread can wait for the editor
		// window.
		SwingUtilities.invokeLater(() -> MapComposer.tblRegion.getLister().getPanel().edit(2, Editor.Action.EDIT));
		ComposerFixture.waitFor(w -> w == ed);
		assertEquals("API", ed.name.getText());
		SwingUtilities.invokeLater(button(ed, "Datenquellen-Assistent")::doClick);
		Window wiz = ComposerFixture.waitFor(w -> w instanceof DataWizard);
		SwingUtilities.invokeLater(() -> { // later: a message box would block
			button(wiz, "Ausschnitt aus Planet Datei").doClick();
			button(wiz, "OK").doClick();
			button(ed, "Speichern").doClick();
		});
		// Up to 10 s for Speichern to close the editor.
		for (int i = 0; i < 100 && ed.isShowing(); i++)
			Thread.sleep(100);
		assertTrue("editor saved and closed", !ed.isShowing() && !wiz.isShowing());
		// Writes the tables, so Regions.tbl has the edited row.
		NDSC.save();
		// Regions.tbl: ..., dataSource "", inputType 1 (SPLIT), ..., planet 1
		String row = read(new File(work, "Regions.tbl")).split("\n")[3];
		assertTrue(row, row.matches("3,0,\"API\",.*,\"\",1,10,50,100,0,1,3,1,"));
	}
}
