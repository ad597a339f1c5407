/*
 * Offers a combo box of filter conditions whose items depend on the requested kind. The two
 * equality items always come first, followed by the two comparisons, the two contains items, or
 * both.
 */
package nop.ndsc;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.MutableComboBoxModel;

import nop.gui.Lang;

/** Eine Combobox zur Auswahl einer von mehreren Bedingungen.
 * 
 */
public class ConditionComboBox extends JComboBox
{
  /**
   * contents picks the items: BITS gives equal, unequal, contains and contains-not; EQUALS gives
   * only the first two; COMPARE adds greater and lesser; MATCH gives all six. Only in the BITS box
   * does an item's index differ from its index in VALUES.
   */
  public ConditionComboBox(int contents)
  {
    super(new DefaultComboBoxModel(new String[]{VALUES[BITS], VALUES[BITS+1]}));
    MutableComboBoxModel model = (MutableComboBoxModel)getModel();
    if (contents >= COMPARE)
    {
      model.addElement(VALUES[EQUALS]);
      model.addElement(VALUES[EQUALS+1]);
    }
    if (contents >= MATCH || contents == BITS)
    {
      model.addElement(VALUES[COMPARE]);
      model.addElement(VALUES[COMPARE+1]);
    }
    setSelectedIndex(0);
  }
  
  public static final int EQUALS = 2;
  public static final int COMPARE = 4;
  public static final int MATCH = 5;
  public static final int BITS = 0;
  public static final String[] VALUES = {
    Lang.translate("ndsc", "ConditionComboBox.equal", "gleich"),
    Lang.translate("ndsc", "ConditionComboBox.notEqual", "ungleich"),
    Lang.translate("ndsc", "ConditionComboBox.greater", "größer/gleich"),
    Lang.translate("ndsc", "ConditionComboBox.lesser", "kleiner/gleich"),
    Lang.translate("ndsc", "ConditionComboBox.contains", "enthält"),
    Lang.translate("ndsc", "ConditionComboBox.containsNot", "enthält nicht"),
  };
}
