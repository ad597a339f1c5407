package nop.osmc;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import nop.Config;

/**
 * Starts Map Composer in this JVM on a fresh work directory as main does (needs a display), for the
 * job tests; they fill the tables through the program's views and start the jobs from its menus.
 */
public class ComposerFixture {

	/** the work directory */
	public static File dir;

	/** Starts the program; settings are key/value pairs written into ndsc.props before. */
	public static MapComposer start(String... settings) throws Exception {
		dir = Files.createTempDirectory("osmc").toFile();
		System.setProperty("user.dir", dir.getPath());
		Properties props = new Properties();
		props.setProperty("composerVersion", MapComposer.VERSION);
		for (int i = 0; i + 1 < settings.length; i += 2) {
			props.setProperty(settings[i], settings[i + 1]);
		}
		try (OutputStream out = new FileOutputStream(new File(dir, "ndsc.props"))) {
			props.store(out, "NDSC configuration");
		}
		MapComposer.configMan = new Config("configMan.props", "Transferrable config");
		MapComposer frame = new MapComposer();
		MapComposer.updateData();
		return frame;
	}

	/** Closes every window. */
	public static void stop() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	/** Writes a text file (UTF-8), creating its folder. */
	public static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Reads a text file (UTF-8). */
	public static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Clicks a menu entry of the main window and waits for its action. */
	public static void menu(String menu, String text) throws Exception {
		MapComposer frame = MapComposer.getInstance();
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			JMenu m = frame.getJMenuBar().getMenu(i);
			for (Component c : m.getMenuComponents()) {
				if (m.getText().equals(menu) && c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text)) {
					SwingUtilities.invokeAndWait(((JMenuItem) c)::doClick);
					return;
				}
			}
		}
		throw new AssertionError("menu entry " + menu + " > " + text);
	}

	/** The first component of the type below root that passes p, or null. */
	public static <T extends Component> T find(Component root, Class<T> type, Predicate<T> p) {
		if (type.isInstance(root) && p.test(type.cast(root))) {
			return type.cast(root);
		}
		if (root instanceof Container) {
			for (Component c : ((Container) root).getComponents()) {
				T found = find(c, type, p);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The button or menu entry with this text below root. */
	public static AbstractButton button(Component root, String text) {
		AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()));
		if (b == null) {
			throw new AssertionError("button " + text);
		}
		return b;
	}

	/** Waits up to 20 s for a showing window that passes p. */
	public static Window waitFor(Predicate<Window> p) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && p.test(w)) {
					SwingUtilities.invokeAndWait(() -> { });
					return w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("window does not open");
	}
}
