/*
 * Tests the Wizard window, which is opened through the main window's button after Statistic rows
 * and items have been seeded. start adds four Statistic rows, two colour items and one bench rule,
 * and clicks the button on the event thread. It then waits for the Wizard window and polls until
 * the tag tree has a model. All tests share this one window and its tables; the second test adds a
 * TagFilter and a MapRule that stay for later tests.
 */
package nop.osmc.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nop.ndsc.View;
import nop.osmc.ComposerFixture;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.TagFilter;
import nop.osmc.edit.TopoClass;
import nop.osmc.wizard.items.ItemPanel;
import nop.osmc.wizard.nodes.BaseNode;
import nop.osmc.wizard.nodes.ValueNode;

/**
 * The Wizard (main window button) shows the tags of the Statistic with their render rules and
 * filters beside the tree of map objects; its popups and the drop of an object create rows.
 */
public class WizardTest {

	/**
	 * Shared by all tests; set once in start.
	 */
	private static Wizard wizard;
	private static MapItem bench;
	private static MapItem shelter;

	@BeforeClass
	public static void start() throws Exception {
		ComposerFixture.start();
		// Counts per tag add up to highway 500, amenity 150 and tourism 12.
		stat(TopoClass.POINT, "amenity", "bench", 120);
		stat(TopoClass.POINT, "amenity", "shelter", 30);
		stat(TopoClass.LINE, "highway", "path", 500);
		stat(TopoClass.POINT, "tourism", "viewpoint", 12);
		bench = item("Bank");
		shelter = item("Hütte");
		ComposerFixture.rule(TopoClass.POINT, "amenity", "bench", bench.id, 0);
		// invokeLater lets this thread go on to waitFor while the click runs on the event thread.
		SwingUtilities.invokeLater(ComposerFixture.button(MapComposer.getInstance(), "Wizard")::doClick);
		wizard = (Wizard) ComposerFixture.waitFor(w -> w instanceof Wizard);
		// Waits up to 100 x 100 ms for the tag tree to get its model.
		for (int i = 0; i < 100 && tags().getModel() == null; i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		ComposerFixture.stop();
	}

	private static void stat(int topo, String tag, String value, long count) {
		Statistic s = MapComposer.tblStatistic.getAccessView().create();
		s.topo.set(topo);
		s.tag = tag;
		s.value = value;
		s.count = count;
		s.update();
	}

	private static MapItem item(String name) {
		MapItem item = MapComposer.tblMapItem.getAccessView().create();
		item.tooltip = name;
		item.usable = true;
		item.customize.set(1);
		item.frontColor = Color.RED;
		item.update();
		return item;
	}

	private static JTree tags() {
		// Takes the first JTree found in the wizard as the tag tree; the other tree is the one of
		// map objects.
		return ComposerFixture.find(wizard, JTree.class, t -> true);
	}

	private static List<String> children(TreeNode node) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < node.getChildCount(); i++) {
			names.add(((BaseNode<?>) node.getChildAt(i)).getValue());
		}
		return names;
	}

	private static TreeNode child(TreeNode node, String value) {
		for (int i = 0; i < node.getChildCount(); i++) {
			if (value.equals(((BaseNode<?>) node.getChildAt(i)).getValue())) {
				return node.getChildAt(i);
			}
		}
		// The failure message lists the values that were present.
		throw new AssertionError(value + " not in " + children(node));
	}

	/** runs a popup entry of the node and saves the editor it opens with "Anlegen" */
	private static void popupAndSave(BaseNode<?> node, String entry) throws Exception {
		// The popup is filled on the event thread. The entry is clicked with invokeLater so this
		// thread can wait for the editor window it opens.
		JPopupMenu popup = new JPopupMenu();
		SwingUtilities.invokeAndWait(() -> node.getPopup(wizard, popup));
		JMenuItem item = (JMenuItem) ComposerFixture.button(popup, entry);
		SwingUtilities.invokeLater(item::doClick);
		Window editor = ComposerFixture.waitFor(w -> w instanceof nop.ndsc.Editor);
		SwingUtilities.invokeAndWait(ComposerFixture.button(editor, "Anlegen")::doClick);
	}

	/** a right click (popup trigger) on the middle of the row of the path, on the event thread */
	private static void rightClick(JTree tree, TreePath path) {
		// The click goes to the middle of the row and is flagged as a popup trigger with the right
		// button.
		Rectangle r = tree.getPathBounds(path);
		tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
				r.x + r.width / 2, r.y + r.height / 2, 1, true, MouseEvent.BUTTON3));
	}

	/** the entry of the popup that is showing */
	private static JMenuItem popupItem(String text) {
		// Every window is searched, because only the showing entry with this text counts.
		for (Window w : Window.getWindows()) {
			JMenuItem item = ComposerFixture.find(w, JMenuItem.class, i -> i.isShowing() && text.equals(i.getText()));
			if (item != null) {
				return item;
			}
		}
		throw new AssertionError("popup entry " + text);
	}

	@Test
	public void tagTreeIsBuiltFromStatisticAndRules() throws Exception {
		TreeNode root = (TreeNode) tags().getModel().getRoot();
		assertTrue(wizard.getWidth() > 300 && wizard.getHeight() > 200);
		// Tags are in order of their total counts: highway 500, amenity 120 + 30 = 150, tourism
		// 12.
		assertEquals("[highway, amenity, tourism]", children(root).toString());
		TreeNode amenity = child(root, "amenity");
		TreeNode nodes = child(amenity, "node");
		assertEquals("[bench, shelter]", children(nodes).toString());
		// bench's only child is the rule created in start.
		assertTrue(child(nodes, "bench").getChildCount() == 1); // the render rule
		JTree items = ComposerFixture.find(wizard, JTree.class, t -> t != tags());
		assertTrue(items.getModel().getRoot().toString(), ((TreeNode) items.getModel().getRoot()).getChildCount() > 0);
	}

	@Test
	public void popupCreatesTagFilterAndDropCreatesRenderRule() throws Exception {
		TreeNode root = (TreeNode) tags().getModel().getRoot();
		// The first TagFilter row is taken to be the one this popup created.
		popupAndSave((BaseNode<?>) child(root, "tourism"), "Tag dauerhaft ausblenden");
		View<TagFilter> filters = MapComposer.tblTagFilter.getAccessView();
		TagFilter filter = filters.goTop();
		assertEquals("tourism", filter.name);
		assertTrue(filter.ignore);

		ValueNode value = (ValueNode) child(child(child(root, "amenity"), "node"), "shelter");
		// combine stands for dropping the shelter item on the shelter value; saving its editor
		// must create a POINT rule for amenity=shelter that refers to that item.
		SwingUtilities.invokeLater(() -> wizard.combine(value, (int) shelter.id));
		Window editor = ComposerFixture.waitFor(w -> w instanceof nop.ndsc.Editor);
		SwingUtilities.invokeAndWait(ComposerFixture.button(editor, "Anlegen")::doClick);
		View<MapRule> rules = MapComposer.tblMapRule.getAccessView();
		rules.setFilter("value", "shelter");
		MapRule rule = rules.goTop();
		assertEquals("amenity", rule.tag);
		assertEquals(shelter.id, rule.garmin.getID());
		assertEquals(TopoClass.POINT, rule.topo.getID());
	}

	@Test
	public void popupIsForTheRowRightClicked() throws Exception {
		// a right click on a row other than the selected one opens the popup of the row clicked, in both trees
		JTree items = ComposerFixture.find(wizard, JTree.class, t -> t != tags());
		ItemPanel panel = ComposerFixture.find(wizard, ItemPanel.class, p -> true);
		// Selects shelter to get its path, moves the selection to bench, then right-clicks the
		// shelter row, all in one event-thread task.
		SwingUtilities.invokeAndWait(() -> {
			panel.show(shelter.id);
			TreePath hut = items.getSelectionPath();
			panel.show(bench.id);
			rightClick(items, hut);
		});
		// The edit entry must open the row that was clicked (Hütte), not the selected bench.
		JMenuItem edit = popupItem("Kartenobjekt bearbeiten");
		SwingUtilities.invokeLater(edit::doClick);
		nop.ndsc.Editor<?> editor = (nop.ndsc.Editor<?>) ComposerFixture.waitFor(w -> w instanceof nop.ndsc.Editor);
		assertEquals("Hütte", ((MapItem) editor.getRecord()).tooltip);
		SwingUtilities.invokeAndWait(() -> {
			// Closes the popup and cancels the editor so no window stays open.
			MenuSelectionManager.defaultManager().clearSelectedPath();
			ComposerFixture.button(editor, "Abbruch").doClick();
		});

		TreePath[] clicked = new TreePath[2];
		SwingUtilities.invokeAndWait(() -> {
			TreeNode root = (TreeNode) tags().getModel().getRoot();
			// With highway selected, a right click on amenity must move the selection to amenity.
			tags().setSelectionPath(new TreePath(new Object[] { root, child(root, "highway") }));
			clicked[0] = new TreePath(new Object[] { root, child(root, "amenity") });
			rightClick(tags(), clicked[0]);
			clicked[1] = tags().getSelectionPath();
			MenuSelectionManager.defaultManager().clearSelectedPath();
		});
		assertEquals(clicked[0], clicked[1]);
	}
}
