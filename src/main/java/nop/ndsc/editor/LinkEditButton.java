/*
 * A small button beside a link field that opens the target table's editor, either on the linked
 * record or on a new one when the link is empty. For a new record it registers itself as the edit
 * listener, and actionOk then refreshes the field's combo box and selects the new record's id;
 * createNew carries that choice from the click to the callback.
 */
package nop.ndsc.editor;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;

import nop.Log;
import nop.gui.Lang;
import nop.ndsc.Editor;
import nop.ndsc.Record;
import nop.ndsc.data.Link;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldLink;

/** 
 * A button that calls the Editor for 
 * the target view of a LinkField.
 */
public class LinkEditButton extends JButton
implements ActionListener, EditorListener
{
    private FieldLink field;
    private Editor editor;
    private boolean createNew;

    public LinkEditButton(String fieldName, Editor callingEditor) {
        super("...");
        editor = callingEditor;
        // The cast throws a ClassCastException for a field that is not a FieldLink, before the
        // null check is reached.
        field = (FieldLink) editor.getField(fieldName);
        if (field == null) {
            throw new IllegalArgumentException("LinkEditButton: no such field: "+fieldName);
        }
        if (!field.getFlag(FieldFlags.EDIT)) {
            throw new IllegalArgumentException("LinkEditButton: field not editable: "+fieldName);
        }
        setToolTipText(Lang.translate(
            "ndsc", "LinkEditButton.edit", 
            "${1} bearbeiten.",
            field.getTargetTable().getViewName()));
        if (field.getTargetTable().isReadOnly()) {
            setEnabled(false);
        }
        setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createRaisedBevelBorder(),
            BorderFactory.createEmptyBorder(0, 8, 0, 8)));
        addActionListener(this);
    }

    /** Start calling the Editor for the update of the target record
     * of this Link.
     */
    public void actionPerformed(ActionEvent e) {
        // Without a target editor the button disables itself for good and does nothing.
        if (!field.getTargetTable().hasEditor()) {
            setEnabled(false);
            return;
        }
        try {
          Record rec = editor.getRecord();
          field.transferValue(editor, rec);
          Link link = field.getLink(rec);

          createNew = link.isEmpty();

          // Check if creation is allowed
          if (createNew  &&  
              !field.getTargetTable().getLister().getPanel().isCreateEnabled()) {
              return;
          }

          Editor targetEdit = field.getTargetTable().getEditor();

          // A visible target editor is brought to the front with a beep instead of being handed
          // another record.
          if (targetEdit.isVisible()) {
              targetEdit.toFront();
              Toolkit.getDefaultToolkit().beep();
              return;
          } 

          Record targetRec = null;

          if (createNew) {
              // Only the create path registers this button as listener, because only a new id must
              // be written back into the link.
              targetEdit.setEditListener(this);
              targetRec = link.getView().create();
              targetEdit.edit(targetRec, Editor.Action.CREATE);
          } else {
              targetRec = link.getRecord();
              targetEdit.edit(targetRec, Editor.Action.EDIT);
          }

        } catch (IllegalAccessException x) {
          Log.fileLog("LinkEditButton: error accessing field "+field.getViewName(), x);
       }

    }

    /** The Editor calls me back when the user has the record ok */
    public void actionOk(Record rec) {
        try {
            Record edited = editor.getRecord();
            field.updateComboBox(edited, editor);
            if (createNew) {  // Select this new record
                // Stores the new record's id in the link field and copies it to the widgets, so
                // the new record shows as selected.
                field.setValue(edited, rec.id);
                field.transferValue(edited, editor);
            }
        } catch (IllegalAccessException x) {
          Log.fileLog("LinkEditButton: error accessing field "+field.getViewName(), x);
        }
    }

    public void actionCancel() {}
}
