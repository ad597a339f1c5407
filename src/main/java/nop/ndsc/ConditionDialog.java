/*
 * Builds a dialog that asks for a filter value for one field and turns it into a Condition. The
 * field's class picks the input: a switch field gets only its checkbox, while other fields get a
 * label, a ConditionComboBox of fitting kind and the value control. String fields also get an
 * ignore-case box. getCondition maps the value's runtime type to the matching Condition class, and
 * the chosen combo index is kept in a static that later dialogs reuse.
 */
package nop.ndsc;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldBits;
import nop.ndsc.table.FieldObject;
import nop.ndsc.table.FieldString;
import nop.ndsc.table.FieldSwitch;
import nop.ndsc.view.Condition;
import nop.ndsc.view.ConditionBits;
import nop.ndsc.view.ConditionBoolean;
import nop.ndsc.view.ConditionDouble;
import nop.ndsc.view.ConditionNumeric;
import nop.ndsc.view.ConditionString;

/** Dialog zur Eingabe einer Filterbedingung für ein Feld.
 * 
 */
public class ConditionDialog extends GenericEditDialog
{
  /**
   * Combo index chosen last, shared by all dialogs. It is restored only if the new box has that
   * many items; e.g. index 3 from a string dialog is not restored for an object field, whose box
   * has two items.
   */
  private static int lastSelection = 0;
  private ConditionComboBox condition = null;
  private JCheckBox valCase; 
  private boolean bitValue = false;

  public ConditionDialog(JDialog owner,
    String titel, View view, FieldBase inField, Record defaultValue)
  {
    super(owner, titel, inField, defaultValue.copy());
    if (field instanceof FieldSwitch)
    {
      createControl(0, 0);
      ((JCheckBox)control).setText(field.getViewName());
    }
    else
    {
      pane.add(new JLabel(field.getViewName()), getGridPos(0, 0));
      if (field instanceof FieldString)
      {
        pane.add(condition = new ConditionComboBox(ConditionComboBox.MATCH),
          getGridPos(1, 0));
        pane.add(valCase = new JCheckBox(
          translate("ignoreCase", "groß/klein ignorieren")), getGridPos(2, 1));
      }
      else if (field instanceof FieldBits)
      {
        pane.add(condition = new ConditionComboBox(ConditionComboBox.BITS),
          getGridPos(1, 0));
        bitValue = true;
      }
      else if (field instanceof FieldObject)
      {
        pane.add(condition = new ConditionComboBox(ConditionComboBox.EQUALS),
          getGridPos(1, 0));
      }
      else
      {
        pane.add(condition = new ConditionComboBox(ConditionComboBox.COMPARE),
          getGridPos(1, 0));
      }
      if (lastSelection < condition.getModel().getSize())
        condition.setSelectedIndex(lastSelection);
      createControl(2, 0);
    }
    center();
    control.requestFocus();
    setVisible(true);
  }

  @Override
  protected boolean contentIsValid()
  {
    // Only string fields are checked: an empty term is refused, and the message tells the user to
    // filter empty fields with greater/lesser and a space.
    if (field instanceof FieldString && ((String)getValue()).length() == 0)
    {
      JOptionPane.showMessageDialog(this,
        "Bitte einen Filterbegriff eingeben.\n\n"+
        "Auf leere Felder mit größer/kleiner\n"+
        "Leerzeichen filtern.");
      return false;
    }
    return true;
  }

  /** Erzeugt ein Condition-Objekt, das die eingestellte Bedingung enthält. */
  public Condition getCondition()
  {
    Object val = getValue();
    if (val == null)
      return null;
    // A Boolean comes from the switch checkbox, and that dialog has no combo box, so this returns
    // before condition or lastSelection is touched.
    if (val instanceof Boolean)
      return new ConditionBoolean(field, (Boolean)getValue());
    lastSelection = condition.getSelectedIndex();
    if (val instanceof Long)
    {
      if (bitValue)
      {
        // Bit-Auswahl enthält keine Vergleiche, daher Index auf "enthält" verschieben
        int index = condition.getSelectedIndex();
        // In a bits box, items 2 and 3 are contains and contains-not, which sit at 4 and 5 in
        // VALUES; e.g. index 2 becomes 4, while 0 and 1 stay unchanged.
        if (index > 1)
          index += 2;
        return new ConditionBits(field, index, (Long)getValue());
      }
      return new ConditionNumeric(field,
        condition.getSelectedIndex(), (Long)getValue());
    }
    if (val instanceof Double)
      return new ConditionDouble(field,
        condition.getSelectedIndex(), (Double)getValue());
    if (val instanceof String)
      return new ConditionString(field,
        condition.getSelectedIndex(), (String)val, valCase.isSelected());
    return null;
  }
}
