/*
 * Checks that closing a record editor window with a WINDOW_CLOSING event acts as a cancel. The
 * listener's actionCancel runs, the listener is removed afterwards and the window is hidden.
 */
package nop.ndsc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import nop.ndsc.ViewTest.Fruit;
import nop.ndsc.editor.EditorListener;

/**
 * The record editor of a table.
 */
public class EditorTest {

    /** editor with a control for each field */
    public static class FruitEdit extends Editor<Fruit> {
        public JTextField name;
        public JTextArea note;

        FruitEdit(Table<Fruit> tab) {
            super(tab);
        }

        public void define(JPanel frame, JPanel pane) {
            // Each control is stored in its field as it is passed to line(), so the fields hold
            // the same objects the editor lays out.
            line("Name", name = new JTextField(20));
            line("Notiz", note = new JTextArea(3, 20));
        }
    }

    @Test
    public void closingTheWindowCancelsTheEdit() throws Exception {
        ViewTest.open();
        final View<Fruit> view = ViewTest.fruits.getView();
        ViewTest.add(view, "Mango");
        // One-element arrays let the lambda and the anonymous listener, which may only capture
        // effectively final locals, hand results back to the test thread.
        final boolean[] cancelled = { false };
        final FruitEdit[] editor = { null };
        SwingUtilities.invokeAndWait(() -> {
            editor[0] = new FruitEdit(ViewTest.fruits);
            editor[0].edit(view.goTop(), Editor.Action.EDIT);
            editor[0].setEditListener(new EditorListener<Fruit>() {
                public void actionOk(Fruit rec) {
                }

                public void actionCancel() {
                    cancelled[0] = true;
                }
            });
            // dispatchEvent handles the event synchronously on the event thread, and the listener
            // is already set after edit(), so cancelled is true before invokeAndWait returns.
            editor[0].dispatchEvent(new WindowEvent(editor[0], WindowEvent.WINDOW_CLOSING));
        });
        assertTrue(cancelled[0]);
        assertFalse(editor[0].hasEditListener());
        assertFalse(editor[0].isVisible());
    }
}
