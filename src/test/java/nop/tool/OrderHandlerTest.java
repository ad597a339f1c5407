/*
 * Tests that OrderHandler.ensureOrder numbers records 1, 2, 3 and so on by their current order,
 * and that setNextOrder gives a new record the next number. Step is a minimal ordered record with
 * its own table in a temporary user.dir. It calls the shared handler with the static view that the
 * test assigns.
 */
package nop.tool;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

import nop.ndsc.Index;
import nop.ndsc.NDSC;
import nop.ndsc.Record;
import nop.ndsc.Table;
import nop.ndsc.View;
import nop.ndsc.table.FieldLong;
import nop.ndsc.table.FieldString;

public class OrderHandlerTest {

    /** ordered test record */
    public static class Step extends Record implements OrderedRecord {
        /**
         * One handler for every Step, with the view set by the test before setNextOrder is called.
         */
        static final OrderHandler orderHandler = new OrderHandler();
        static View<Step> view;
        public String name = "";
        public long order;

        public void define() throws NoSuchFieldException, IllegalAccessException {
            // The "Reihenfolge" index is on the order field.
            addFieldList(new FieldLong("order", "--"), new FieldString("name", "Name"));
            addIndexList(new Index("Reihenfolge", "order"));
        }

        public long getOrder() {
            return order;
        }

        public void setOrder(long order) {
            this.order = order;
        }

        public void setNextOrder() {
            orderHandler.setNextOrder(this, view);
        }
    }

    private static void add(View<Step> view, String name, long order) {
        Step rec = view.create();
        rec.name = name;
        rec.order = order;
        rec.update();
    }

    @Test
    public void ensureOrderRenumbersAndNewRecordsGoLast() throws Exception {
        // The table is created in a fresh temporary directory set as user.dir before NDSC.init.
        System.setProperty("user.dir", Files.createTempDirectory("order").toString());
        NDSC.init(null);
        NDSC.loadingPhase = false;
        Table<Step> table = new Table<Step>("Schritte", "Step", new Step());
        View<Step> view = Step.view = table.getView();
        // Inserted as c30, a0, b7; ensureOrder must renumber them as a1, b2, c3.
        add(view, "c", 30);
        add(view, "a", 0);
        add(view, "b", 7);

        OrderHandler.ensureOrder(view);
        StringBuilder seq = new StringBuilder();
        for (Step s = view.goTop(); !view.eof(); s = view.skip())
            seq.append(s.name).append(s.order);
        assertEquals("a1b2c3", seq.toString());

        Step next = view.create();
        next.setNextOrder();
        // After three records numbered 1 to 3, the next order is 4.
        assertEquals(4, next.order);
    }
}
