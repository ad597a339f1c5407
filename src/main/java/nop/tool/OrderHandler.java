package nop.tool;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.JTable;

import nop.ndsc.Record;
import nop.ndsc.Table;
import nop.ndsc.View;
import nop.ndsc.lister.ListerPanel;

/**
 * Keeps the user defined sequence ("order" 1...n) of the records of a table
 * implementing {@link OrderedRecord}: renumbering, numbers for new records and
 * keys in a lister to move a record up or down.
 */
public class OrderHandler {

    /** sequence of records: by order, then by id */
    private static final Comparator<Record> BY_ORDER =
        Comparator.comparingLong((Record r) -> ((OrderedRecord) r).getOrder()).thenComparingLong(r -> r.id);

    /**
     * renumber all records of the view's table to 1...n in their present sequence
     * (order, then id). Only changed records are updated.
     *
     * @param view any view on a table of OrderedRecords
     */
    public static void ensureOrder(View<? extends Record> view) {
        Table<? extends Record> table = view.getTable();
        if (table.isReadOnly()) return;
        ArrayList<Record> records = new ArrayList<Record>(table.getContent().getData());
        records.sort(BY_ORDER);
        table.enableNotification(false);
        try {
            long order = 0;
            for (Record rec : records) {
                order++;
                if (((OrderedRecord) rec).getOrder() != order) {
                    Record copy = rec.copyForView(view);
                    ((OrderedRecord) copy).setOrder(order);
                    copy.update();
                }
            }
        } finally {
            table.enableNotification(true);
        }
    }

    /**
     * give a new record (or one without order) the position after the last one of its table.
     *
     * @param rec record being edited
     * @param view a view on the table (used if the record is not yet linked to a table)
     */
    public void setNextOrder(OrderedRecord rec, View<? extends Record> view) {
        Record record = (Record) rec;
        if (record.id != 0 && rec.getOrder() > 0) return;
        Table<? extends Record> table = record.getHeader() != null ? record.getHeader().getTable() : view.getTable();
        long max = 0;
        for (Record other : table.getContent().getData())
            max = Math.max(max, ((OrderedRecord) other).getOrder());
        rec.setOrder(max + 1);
    }

    /**
     * register Ctrl+Up and Ctrl+Down in the lister: the selected record swaps its
     * order with the record in the row above or below, and stays selected.
     *
     * @param lister lister of a table of OrderedRecords
     */
    public void defineMoveKeys(final ListerPanel<? extends Record> lister) {
        lister.addKey(KeyEvent.VK_UP, KeyEvent.CTRL_DOWN_MASK, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                move(lister, -1);
            }
        });
        lister.addKey(KeyEvent.VK_DOWN, KeyEvent.CTRL_DOWN_MASK, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                move(lister, 1);
            }
        });
    }

    /**
     * swap the order of the selected row with its neighbour row
     *
     * @param lister lister showing the records
     * @param dir -1 for the row above, 1 for the row below
     */
    void move(ListerPanel<? extends Record> lister, int dir) {
        JTable list = lister.getList();
        View<? extends Record> view = lister.getView();
        int row = list.getSelectedRow();
        int other = row + dir;
        if (list.getSelectedRowCount() != 1 || other < 0 || other >= view.size() || view.getTable().isReadOnly()) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        Record moved = view.getRecord(row).copyForView(view);
        Record neighbour = view.getRecord(other).copyForView(view);
        long movedOrder = ((OrderedRecord) moved).getOrder();
        long neighbourOrder = ((OrderedRecord) neighbour).getOrder();
        if (movedOrder == neighbourOrder) // no sequence yet: make one
            neighbourOrder = movedOrder + (view.isReverse() ? -dir : dir);
        ((OrderedRecord) moved).setOrder(neighbourOrder);
        ((OrderedRecord) neighbour).setOrder(movedOrder);
        lister.getModel().setLastSelection(new long[] { moved.id });
        Table<? extends Record> table = view.getTable();
        table.enableNotification(false);
        try {
            moved.update();
            neighbour.update();
        } finally {
            table.enableNotification(true); // rebuilds the view and selects the moved record
        }
    }
}
