/*
 * Constructing a TestFrame runs initData, which fills the static groups and items tables, and the
 * test uses them directly afterwards. It creates three Item records through a View, changes one
 * and deletes another, then calls NDSC.save. A second Table loaded from the same files must return
 * the remaining records with their field values, their ids and a link that still resolves to the
 * Group record.
 */
package nop.ndsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenuBar;

import org.junit.Test;

import nop.ndsc.data.Choice;
import nop.ndsc.data.ChoiceDef;
import nop.ndsc.data.Link;
import nop.ndsc.table.FieldChoice;
import nop.ndsc.table.FieldLink;
import nop.ndsc.table.FieldLong;
import nop.ndsc.table.FieldString;
import nop.ndsc.table.FieldSwitch;

/**
 * Tables set up through NDSC as the program does: records are created, edited and
 * deleted, saved and found again in index order by a fresh table on the same work dir.
 */
public class NDSCTest {

    /** link target */
    public static class Group extends Record {
        public String name = "";

        public void define() throws NoSuchFieldException, IllegalAccessException {
            addFieldList(new FieldString("name", "Name"));
            addIndexList(new Index("nach Name", "name"));
        }
    }

    /** record with string, long, switch, choice and link fields */
    public static class Item extends Record {
        public String name = "";
        public long size;
        public boolean active;
        public Choice kind = new Choice(new ChoiceDef(new String[] { "klein", "mittel", "groß" }));
        public Link<Group> group = new Link<Group>();

        public void define() throws NoSuchFieldException, IllegalAccessException {
            // FieldLink names the Group table by the same file name, TestGroup, that its Table is
            // given in initData, together with the target's name field.
            addFieldList(
                new FieldString("name", "Name"),
                new FieldLong("size", "Größe"),
                new FieldSwitch("active", "Aktiv"),
                new FieldChoice("kind", "Art"),
                new FieldLink("group", "Gruppe", "TestGroup", "name"));
            addIndexList(new Index("nach Name", "name"));
        }
    }

    /**
     * These are static so that initData, run while the frame is being constructed, can hand the
     * tables to the test.
     */
    static Table<Group> groups;
    static Table<Item> items;

    /** main frame creating the tables in its loader thread */
    static class TestFrame extends MainFrame {
        TestFrame() {
            super("NDSC Test", "test.png");
        }

        public void initData() {
            try {
                groups = new Table<Group>("Gruppen", "TestGroup", new Group());
                items = new Table<Item>("Teile", "TestItem", new Item());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }

        public void initMenu(JMenuBar menu) {
        }
    }

    /**
     * Fills a new record from the view and commits it with update(); kind is an index into the
     * three choice names, so 2 selects groß.
     */
    private static Item add(View<Item> view, String name, long size, boolean active, long kind, Group group) {
        Item rec = view.create();
        rec.name = name;
        rec.size = size;
        rec.active = active;
        rec.kind.set(kind);
        rec.group.set(group);
        rec.update();
        return rec;
    }

    @Test
    public void recordsSurviveSaveAndLoadInIndexOrder() throws Exception {
        File dir = Files.createTempDirectory("ndsc").toFile();
        System.setProperty("user.dir", dir.getPath());
        TestFrame frame = new TestFrame();
        try {
            // The work directory is expected to end with the separator, so a file name can be
            // appended to it directly.
            assertEquals(dir.getPath() + File.separator, NDSC.getWorkDir());

            View<Group> gv = groups.getView();
            Group garden = gv.create();
            garden.name = "Garten";
            garden.update();

            View<Item> view = items.getView();
            long pearId = add(view, "Birne", 3, false, 0, null).id;
            long appleId = add(view, "Apfel", 5, true, 2, garden).id;
            add(view, "Zitrone", 9, true, 1, garden);

            // Birne is fetched again by name and changed in every field, so the reload shows
            // whether an update overwrites all stored values.
            Item pear = view.find("name", "Birne");
            pear.size = 7;
            pear.active = true;
            pear.kind.set(1);
            pear.group.set(garden);
            pear.update();
            // Deleting Zitrone leaves two records, and the reloaded table must not return it.
            view.find("name", "Zitrone").delete();

            NDSC.save();
            assertTrue(new File(dir, "TestItem.tbl").exists());
            assertTrue(new File(dir, "IDManager.tbl").exists());

            Table<Item> reloaded = new Table<Item>("Teile", "TestItem", new Item());
            View<Item> loaded = reloaded.getView();
            // Index order by name puts Apfel first although Birne was created earlier.
            assertEquals(2, loaded.size());
            Item first = loaded.goTop();
            assertEquals("Apfel", first.name);
            assertEquals(appleId, first.id);
            assertEquals(5, first.size);
            assertTrue(first.active);
            assertEquals(2, first.kind.value);
            assertEquals("Garten", first.group.getRecord().name);
            Item second = loaded.skip();
            assertEquals("Birne", second.name);
            assertEquals(pearId, second.id);
            assertEquals(7, second.size);
            assertTrue(second.active);
            assertEquals(1, second.kind.value);
            assertEquals(garden.id, second.group.getID());
            // Three ids were issued and one record deleted, so a count of 2 equals the records
            // left, not the ids handed out.
            assertEquals(2, NDSC.getIDManager(reloaded).count);
        } finally {
            frame.dispose();
        }
    }
}
