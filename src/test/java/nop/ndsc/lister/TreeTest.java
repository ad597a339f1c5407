/*
 * A TestFrame fills the static nodes table while it is constructed. The test then opens a TreeEdit
 * over the parent field and a TreeGroup grouped by kind, both on the Swing thread, and compares
 * their row counts before and after a second record is added. The second add also runs through
 * invokeAndWait, so it has finished on the Swing thread before the counts are read.
 */
package nop.ndsc.lister;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

import nop.ndsc.Index;
import nop.ndsc.MainFrame;
import nop.ndsc.Record;
import nop.ndsc.Table;
import nop.ndsc.View;
import nop.ndsc.data.Choice;
import nop.ndsc.data.ChoiceDef;
import nop.ndsc.table.FieldChoice;
import nop.ndsc.table.FieldParent;
import nop.ndsc.table.FieldString;

/**
 * The parent tree and the group tree of a table, shown while records are added.
 */
public class TreeTest {

    /** record with a parent and a group field */
    public static class Node extends Record {
        public String name = "";
        /**
         * This holds the id of a parent record; the test passes 0 for records at the top of the
         * tree.
         */
        public long parent;
        public Choice kind = new Choice(new ChoiceDef(new String[] { "Wald", "Wasser" }));

        public void define() throws NoSuchFieldException, IllegalAccessException {
            addFieldList(
                new FieldString("name", "Name"),
                new FieldParent("parent"),
                new FieldChoice("kind", "Art"));
            addIndexList(new Index("nach Name", "name"));
        }
    }

    static Table<Node> nodes;

    /** main frame creating the table in its loader thread */
    static class TestFrame extends MainFrame {
        TestFrame() {
            super("Tree Test", "test.png");
        }

        public void initData() {
            try {
                nodes = new Table<Node>("Knoten", "TestNode", new Node());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }

        public void initMenu(JMenuBar menu) {
        }
    }

    private static void add(String name, long parent, long kind) {
        View<Node> view = nodes.getView();
        Node rec = view.create();
        rec.name = name;
        rec.parent = parent;
        rec.kind.set(kind);
        rec.update();
    }

    @Test
    public void openTreesShowAnAddedRecord() throws Exception {
        // user.dir is set before the frame is built, so the table's files go to a fresh directory.
        System.setProperty("user.dir", Files.createTempDirectory("tree").toString());
        TestFrame frame = new TestFrame();
        try {
            add("Forst", 0, 0);
            TreeEdit<Node> edit = new TreeEdit<Node>(nodes, "parent", "name");
            TreeGroup<Node> group = new TreeGroup<Node>("Arten", nodes.getView(), "name", new String[] { "kind" });
            SwingUtilities.invokeAndWait(() -> {
                edit.setVisible(true);
                group.setVisible(true);
            });
            // Forst is the only record and has parent 0, so the parent tree shows a single row.
            assertEquals(1, edit.tree.getRowCount());
            assertEquals(1, group.tree.getRowCount()); // the closed group Wald
            SwingUtilities.invokeAndWait(() -> add("See", 0, 1));
            // See is also added with parent 0, so the already open parent tree gains a second
            // top-level row.
            assertEquals(2, edit.tree.getRowCount());
            assertEquals(2, group.tree.getRowCount()); // and the new group Wasser
        } finally {
            frame.dispose();
        }
    }
}
