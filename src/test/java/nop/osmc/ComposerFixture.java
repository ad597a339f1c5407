package nop.osmc;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import nop.Config;
import nop.osmc.edit.MapRule;

/**
 * Starts Map Composer in this JVM on a fresh work directory as main does (needs a display), for the
 * job tests; they fill the tables through the program's views and start the jobs from its menus.
 * Also starts child JVMs and the stand-ins of stubs/.
 */
public class ComposerFixture {

	/** the work directory */
	public static File dir;

	/**
	 * Processes started by stub; stop ends them so they do not outlive the test.
	 */
	private static final List<Process> stubs = new ArrayList<Process>();

	/** Starts the program; settings are key/value pairs written into ndsc.props before. */
	public static MapComposer start(String... settings) throws Exception {
		workDir();
		Properties props = new Properties();
		props.setProperty("composerVersion", MapComposer.VERSION);
		// Settings are read in pairs after composerVersion, so they can override it; an odd
		// trailing key without a value is ignored.
		for (int i = 0; i + 1 < settings.length; i += 2) {
			props.setProperty(settings[i], settings[i + 1]);
		}
		try (OutputStream out = new FileOutputStream(new File(dir, "ndsc.props"))) {
			props.store(out, "NDSC configuration");
		}
		MapComposer frame = open();
		// Tables load only after the window exists, the order open keeps.
		MapComposer.updateData();
		return frame;
	}

	/** Makes a fresh work directory the current one. */
	public static File workDir() throws Exception {
		// A new temp folder for each call, so no test sees the files of an earlier one.
		dir = Files.createTempDirectory("osmc").toFile();
		System.setProperty("user.dir", dir.getPath());
		return dir;
	}

	/** Makes a fresh work directory with the sample work dir (src/test/resources/sample but www) the current one. */
	public static File sampleWorkDir() throws Exception {
		Path sample = Paths.get(ComposerFixture.class.getResource("/sample").toURI());
		workDir();
		try (Stream<Path> tree = Files.walk(sample)) {
			// Files.walk also yields the root and the folders; only regular files are copied, and
			// their folders are created as needed.
			for (Path p : (Iterable<Path>) tree::iterator) {
				Path rel = sample.relativize(p);
				// Resolved through the string form: a Path from another file system provider
				// cannot be passed to resolve of a default one.
				Path to = dir.toPath().resolve(rel.toString());
				// rel.startsWith compares the first name element, so all of www and everything
				// below it is left out.
				if (!rel.startsWith("www") && Files.isRegularFile(p)) {
					Files.createDirectories(to.getParent());
					Files.copy(p, to);
				}
			}
		}
		return dir;
	}

	/** Opens the main window on the work directory as main does, before updateData. */
	public static MapComposer open() {
		// Replaced on every open, as the work directory may have changed since the last.
		MapComposer.configMan = new Config("configMan.props", "Transferrable config");
		return new MapComposer();
	}

	/** A child JVM on this class path that runs main of the class with the arguments. */
	public static ProcessBuilder child(Class<?> main, String... args) {
		// The same java binary and class path as this JVM, so the child has the test classes and
		// their libraries.
		return java(args, "-cp", System.getProperty("java.class.path"), main.getName());
	}

	/** In a child JVM: an exception in main ends the JVM (exit code 2) instead of leaving its windows open. */
	public static void exitOnError() {
		// Only the calling thread gets the handler; exceptions on other threads, such as the event
		// thread, do not end the JVM.
		Thread.currentThread().setUncaughtExceptionHandler((t, e) -> {
			e.printStackTrace();
			System.exit(2);
		});
	}

	/** Starts the child JVM and waits for its end (at most 10 minutes); returns its exit code. */
	public static int run(ProcessBuilder child) throws Exception {
		Process p = child.start();
		// A hanging child is killed before the assertion, so it keeps no windows or files open.
		if (!p.waitFor(10, TimeUnit.MINUTES)) {
			p.destroyForcibly();
			throw new AssertionError("child JVM does not end: " + child.command());
		}
		return p.exitValue();
	}

	/** Starts a stand-in of stubs/ (a Java source) with its arguments until stop; returns its port. */
	public static String stub(String source, String... args) throws Exception {
		// java runs the source file directly; stubs/ is relative to this JVM's current directory.
		// Its stderr goes to ours, so its errors show in the test log.
		Process p = java(args, "stubs/" + source + ".java").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		stubs.add(p);
		// Blocks until the stub prints its first line; the port is its last word, e.g. "Foo
		// listening on 40123" gives "40123".
		String line = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).readLine();
		if (line == null || !line.startsWith(source + " listening on ")) {
			throw new AssertionError(source + ": " + line);
		}
		return line.substring(line.lastIndexOf(' ') + 1);
	}

	private static ProcessBuilder java(String[] args, String... first) {
		List<String> cmd = new ArrayList<String>();
		// The java under java.home, not one from PATH, which tests change for their children.
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// Options and the main class or source come before the program arguments; callers can
		// insert more options at index 1.
		cmd.addAll(Arrays.asList(first));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd);
	}

	/** Closes every window and ends the stand-ins. */
	public static void stop() throws Exception {
		// Stubs first, then all windows disposed on the event thread, waiting until that is done.
		for (Process p : stubs) {
			p.destroy();
		}
		stubs.clear();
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

	/** Adds an active render rule for tag=value that draws the item on the layer (0: none). */
	public static MapRule rule(int topo, String tag, String value, long item, long layer) {
		MapRule rule = MapComposer.tblMapRule.getAccessView().create();
		rule.topo.set(topo);
		rule.tag = tag;
		rule.value = value;
		rule.active = true;
		rule.garmin.set(item);
		rule.layer.set(layer);
		rule.update();
		return rule;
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
				// Menu title and entry text must both match; only direct entries of a top menu are
				// searched.
				if (m.getText().equals(menu) && c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text)) {
					// invokeAndWait returns once the action listeners are done, unless the action
					// opens a modal dialog, which blocks it until that closes.
					SwingUtilities.invokeAndWait(((JMenuItem) c)::doClick);
					return;
				}
			}
		}
		throw new AssertionError("menu entry " + menu + " > " + text);
	}

	/** The first component of the type below root that passes p, or null. */
	public static <T extends Component> T find(Component root, Class<T> type, Predicate<T> p) {
		// Depth first, root before its children, so the first match in component order wins.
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
		// JMenuItem is an AbstractButton, so menu entries are found as well; the first with the
		// exact text wins.
		AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()));
		if (b == null) {
			throw new AssertionError("button " + text);
		}
		return b;
	}

	/** Waits up to 20 s for a showing window that passes p. */
	public static Window waitFor(Predicate<Window> p) throws Exception {
		// Polls every 100 ms for at most 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				// An empty task on the event thread lets pending events of the new window run
				// before the caller touches it.
				if (w.isShowing() && p.test(w)) {
					SwingUtilities.invokeAndWait(() -> { });
					return w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("window does not open");
	}

	/** A file of the work dir that must exist and not be empty. */
	public static File file(String name) {
		File f = new File(dir, name);
		// An empty file fails like a missing one, so output that was only created does not pass.
		org.junit.Assert.assertTrue("missing " + name, f.isFile() && f.length() > 0);
		return f;
	}
}
