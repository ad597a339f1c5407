package nop.ndsc;

import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.lang.reflect.Field;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nop.Log;
import nop.gui.AbstractDialog;
import nop.ndsc.table.FieldBase;

/** Modal dialog for editing the value of a single field of a record...
*/
public class GenericEditDialog extends AbstractDialog{
    /** Element to transfer Value to...
    */
    protected FieldBase field;
    /** Panel for holding control...
     */
    protected JPanel pane;
    /** Control to access content of target field (typically a JTextField
     *  or JComboBox...
     */
    public JComponent control;
    /** The control is accessed via reflection:
     *  This is to be retrieved from the control field...
     */
    private Field accessor;
    /** The data object to which this action is applied....
     */
    private Record rec;
    
    /** Creates the dialog; the control is added by createControl...
    */
    public GenericEditDialog(JDialog owner, String titel, FieldBase inField, Record inRec){
        // Modal dialog. The record passed in is both the source of the initial value and the
        // target of the edited value.
        super(owner, titel, true);
        setLanguageContext("ndsc", "GenericEditDialog");
        field = inField;
        rec = inRec;
        pane = new JPanel(new GridBagLayout());
        getContentPane().add(pane);
        pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }
    
    /** This creates the control for replace (and transfer content to it)...
    */
    public void createControl(int x, int y){
        control = field.getControl();
        pane.add(control, getGridPos(x, y));
        try{
            // getField only finds public fields, so control must stay public and keep this name.
            // Otherwise NoSuchFieldException is thrown and only logged, and actionOK later runs
            // with a null accessor.
            accessor = getClass().getField("control");
            // This direction copies the record's value into this dialog's control field.
            field.transferValue(rec, this, accessor);
            control.setEnabled(true);
            if (control instanceof JTextField){
                JTextField tf = (JTextField)control;
                tf.setEditable(true);
            }
        }
        catch (Exception ex) {
            Log.fileLog("initializing replace dialog for " + field.getViewName(), ex);
        }
    }
    
    public void actionCancel(){
        // Das sollte was dran hindern, daß überhaupt eine Änderung akzeptiert wird!
        rec = null;
        dispose();
    }
    
    /** Returns the Value which where used for overwritting
        Returns NULL if nothing should change....
    */
    public Object getValue(){
        // A null rec means the dialog was cancelled, so callers get null and should change
        // nothing.
        if (rec == null) return null;
        try{
            // After OK the value has already been written into rec, so it is read back from there.
            return field.getValue(rec);
        }
        catch (Exception ex) {
            Log.fileLog("acessing value of data object", ex);
            return null;
        }
    }
    
    
    // Kann zum Prüfen abgeleitet werden....
    protected boolean contentIsValid(){
        return true;
    }
    
    public void actionOK(){
        try{
            // This is the reverse direction, from the control into the record. The record is
            // changed even if contentIsValid then rejects it and the dialog stays open.
            field.transferValue(this, rec, accessor);
            if (contentIsValid()) {
                dispose();
            }
        }
        catch (Exception ex) {
            // A failed transfer only beeps and leaves the dialog open for correction.
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
