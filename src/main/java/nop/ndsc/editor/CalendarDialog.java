/*
 * Lets the user pick a date for one FieldDate of an editor and moves it between the editor's
 * widgets, its current record and the calendar selection. readDate fills the selection from the
 * record, and writeDate writes the selection back to both the record and the widgets.
 */
package nop.ndsc.editor;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import nop.Log;
import nop.gui.AbstractCalendarDialog;
import nop.gui.Lang;
import nop.ndsc.Editor;
import nop.ndsc.data.LDate;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldDate;
import nop.ndsc.table.FieldFlags;

/** A calendar
 */
public class CalendarDialog extends AbstractCalendarDialog {
    Editor editor;
    FieldBase field;
    public CalendarDialog(Editor edit, String fieldName) {
        super(edit, true);
        editor = edit;
        field = editor.getField(fieldName);
        // Only a FieldDate is accepted because writeDate casts to it and stores a packed integer
        // date.
        if (field == null  ||  !(field instanceof FieldDate)) {
            throw new IllegalArgumentException("Invalid field name for Calendar: "+fieldName);
        }
        setTitle(field.getViewName());
    }

    /** Read the current state in the editor.
    */
    protected void readDate() {
        select = GregorianCalendar.getInstance();

        try {
            // Copies the widget into the record first so that a date typed but not yet saved is
            // used; on any failure the selection stays on today.
            field.transferValue(editor, editor.getRecord());
            LDate date = (LDate) field.getAccessor().get(editor.getRecord());
            if (!date.isEmpty()) {
                select = date.getCalendar();
            }
        } catch (Exception x) {
            JOptionPane.showMessageDialog(
                    this, 
                    Lang.translate(
                        "ndsc", "CalendarDialog.invalidDate", 
                        "Das angegebene Datum ist ungültig.\nKalender geht zum heutigen Datum."),
                     Lang.translate(
                        "ndsc", "CalendarDialog.calendar", 
                        "Kalender"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Write the actual date to the editor
    */
    protected void writeDate() {
        try {
            // Packs the date as year*10000 + month*100 + day, with MONTH made one-based: 5 March
            // 2024 gives 20240305.
            int date = ((select.get(Calendar.DAY_OF_MONTH)) + 
                            100* (select.get(Calendar.MONTH)+1) +
                            10000* (select.get(Calendar.YEAR)));
            ((FieldDate)field).setValue(editor.getRecord(), date);
            field.transferValue(editor.getRecord(), editor);
        } catch (Exception x) {
            Log.log(0, "Error writing date from calendar to " + field.getName());
        }
        // Runs even when writing failed, so an ACTION field always reports a selection change
        // together with the current focus owner.
        if (field.getFlag(FieldFlags.ACTION)) {
            editor.selectionChanged(field.getName(), (JComponent) editor.getFocusOwner(), editor.getRecord());
        }
    }
}
