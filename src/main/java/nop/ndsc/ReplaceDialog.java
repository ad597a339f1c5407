package nop.ndsc;

import javax.swing.JDialog;
import javax.swing.JLabel;

import nop.ndsc.table.FieldBase;

/** Dialog asking for a replacement value of one field...
*/
public class ReplaceDialog extends GenericEditDialog{
    
    // Creates and shows the dialog...
    public ReplaceDialog(JDialog owner, String titel, FieldBase inField, View view){
        // view.create() supplies a fresh record, so the typed replacement lands there and not in
        // any existing record.
        super(owner, titel, inField, view.create());
        // the replacement hint...
        pane.add(new JLabel(
            translate("replaceWith",
                "Ersetze ${1} durch ",
            new String[] {
                inField.getViewName()
            })
            ),
        getGridPos(0, 0));
        // add the replace control...
        createControl(1, 0);
        center();
        control.requestFocus();
        // The dialog is modal, so this returns only after it closes; then getValue gives the
        // result or null.
        setVisible(true);
    }
}
