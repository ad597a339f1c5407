/*
 * setUp opens one TestFrame on a temporary work directory, and its initData fills the static
 * fruits table that all tests here share. EditorTest reuses open() and add(). Because the table is
 * shared, each test adds its own records and checks only what those names decide: the current
 * record after an add, the first row in both orders, thread confinement of index keys, and an
 * empty text surviving store and load.
 */
package nop.ndsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenuBar;

import org.junit.BeforeClass;
import org.junit.Test;

import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldString;
import nop.ndsc.table.FieldText;

/**
 * Views, index keys and text fields of a table set up through NDSC as the program does.
 */
public class ViewTest {

    /** record with a name (indexed) and a text field */
    public static class Fruit extends Record {
        public String name = "";
        public String note = "";

        public void define() throws NoSuchFieldException, IllegalAccessException {
            addFieldList(new FieldString("name", "Name"), new FieldText("note", "Notiz"));
            addIndexList(new Index("nach Name", "name"));
        }
    }

    static Table<Fruit> fruits;

    /** main frame creating the table in its loader thread */
    static class TestFrame extends MainFrame {
        TestFrame() {
            super("View Test", "test.png");
        }

        public void initData() {
            try {
                fruits = new Table<Fruit>("Obst", "Fruit", new Fruit());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }

        public void initMenu(JMenuBar menu) {
        }
    }

    /** opens the frame on a fresh work dir */
    static void open() throws Exception {
        File dir = Files.createTempDirectory("ndscview").toFile();
        System.setProperty("user.dir", dir.getPath());
        // The constructor runs initData, so fruits refers to the new table by the time open()
        // returns.
        new TestFrame();
    }

    static Fruit add(View<Fruit> view, String name) {
        Fruit rec = view.create();
        rec.name = name;
        rec.update();
        return rec;
    }

    @BeforeClass
    public static void setUp() throws Exception {
        open();
    }

    @Test
    public void addedRecordIsCurrent() {
        View<Fruit> view = fruits.getView();
        add(view, "Kirsche");
        add(view, "Quitte");
        assertNotNull(view.current());
        assertEquals("Quitte", view.current().name);
        assertFalse(view.eof());
    }

    @Test
    public void setReverseToTheOrderInEffectKeepsTheRows() {
        View<Fruit> view = fruits.getView(1);
        // Aprikose and Zwetschge sort before and after every other name the tests add, so the
        // first row is predictable whatever order the tests run in.
        add(view, "Aprikose");
        add(view, "Zwetschge");
        view.setReverse(false);
        assertEquals("Aprikose", view.goTop().name);
        // setReverse(true) is called twice to check that asking for the order already in effect
        // does not flip it back.
        view.setReverse(true);
        view.setReverse(true);
        assertEquals("Zwetschge", view.goTop().name);
    }

    @Test
    public void indexKeysOfConcurrentThreadsStayTheirOwn() throws Exception {
        View<Fruit> view = fruits.getView(1);
        final Fruit pear = add(view, "Birne");
        final Fruit plum = add(view, "Pflaume");
        // findIndexFor gives the number of the index over name, and getIndex turns that number
        // into the Index object.
        final Index byName = (Index) fruits.getIndex(fruits.findIndexFor("name"));
        final AtomicReference<String> wrong = new AtomicReference<String>();
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            final Fruit rec = t == 0 ? pear : plum;
            threads[t] = new Thread() {
                public void run() {
                    try {
                        // Each thread loops up to 200000 times, or until either thread records a
                        // mismatch. A key built for a record must start with that record's own
                        // name and a tab, so a key buffer shared between threads would surface as
                        // the other fruit's name.
                        for (int i = 0; i < 200000 && wrong.get() == null; i++) {
                            String key = byName.getIndexKey(rec);
                            if (!key.startsWith(rec.name + "\t")) wrong.set(key + " for " + rec.name);
                        }
                    } catch (IllegalAccessException ex) {
                        wrong.set(ex.toString());
                    }
                }
            };
            threads[t].start();
        }
        for (Thread t : threads) t.join();
        assertEquals(null, wrong.get());
    }

    @Test
    public void emptyStoredTextLoads() throws Exception {
        Fruit rec = fruits.getView().create();
        FieldBase note = fruits.getHeader().getField("note");
        // A freshly created record has an empty note; storing it and loading the stored form back
        // must give the empty string again.
        String stored = note.store(rec);
        note.load(rec, stored);
        assertEquals("", rec.note);
    }
}
