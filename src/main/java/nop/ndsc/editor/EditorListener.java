package nop.ndsc.editor;

import nop.ndsc.Record;

/** Callback for the result of an Editor.
*/
public interface EditorListener<T extends Record> {
    /**
     * Receives the record the user confirmed in the editor.
     */
    void actionOk(T rec);
    void actionCancel();
}
