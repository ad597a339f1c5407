package nop.ndsc.data;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;

/**
 * The data representation of a selectable image.
 * It is an instance of Choice and uses its own definition for the images.
 */
public class ChoiceImage extends Choice {

    /**
     * Creates a new ChoiceImage instance.
     * @param def The definition of choice values.
     */
    public ChoiceImage(ChoiceImageDef def) {
        super(def);
    }

    /**
     * Creates a new ChoiceImage instance.
     * @param def The definition of choice values.
     * @param val The integer value to use.
     */
    public ChoiceImage(ChoiceImageDef def, long val) {
        super(def, val);
    }

    /**
     * Creates a new ChoiceImage instance.
     * @param def The definition of choice values.
     * @param val The descriptive value to use.
     */
    public ChoiceImage(ChoiceImageDef def, String val) {
        super(def, val);
    }

    /**
     * Retrieve the data structure for a GUI.
     * @return A data model for use with GUI components e.g. a combo box.
     */
    public ComboBoxModel getComboBoxModel() {
        // Unlike in Choice, the model's elements are the Long ids in ascending order, not the
        // texts.
        Long data[]=new Long[choice.size()];
        choice.choices.keySet().toArray(data);
        return new DefaultComboBoxModel(data);
    }

    /**
     * Retrieve the selected icon.
     * @return The icon for the current value as defined in the definition,
     * or <code>null</code> if there is none.
     */
    public ImageIcon getImage() {
        // The cast holds because every constructor takes a ChoiceImageDef. Returns null when no
        // icon is stored for the id.
        return ((ChoiceImageDef)choice).images.get(new Long(value));
    }
}
