/*
 * A read-only combo box that draws each entry from a ChoiceImageDef, looking up the icon and, when
 * showText is set, the text by the entry value. The box serves as its own renderer and reuses one
 * label for every cell.
 */
package nop.ndsc.editor;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import nop.ndsc.data.ChoiceImageDef;

/** Editor for an image
 */
public class ImageComboBox extends JComboBox 
implements ListCellRenderer
{

    private JLabel render;
    private boolean showText;

    private ChoiceImageDef choice;

    /** Display text, too or show only image?
        @prm showText View text or just image ?
    */
    public ImageComboBox(boolean showText) {
        this.showText = showText;
        render = new JLabel();
        // Opaque so that the selection and list backgrounds set for each cell are actually
        // painted.
        render.setOpaque(true);
        render.setHorizontalAlignment(SwingConstants.LEFT);
        setRenderer(this);
        setEditable(false);
    }

    public ImageComboBox() {
        this(true);
    }

    public void setShowText(boolean b) {
        showText = b;
    }

    /** Returns a configured Component 
    */
    public Component getListCellRendererComponent(
        JList list, 
        Object value, 
        int index, 
        boolean isSelected, 
        boolean cellHasFocus) 
    {
        // A null entry gets no icon and a fixed placeholder text, and needs no ChoiceImageDef.
        if (value == null) {
            render.setIcon(null);
            render.setText("keiner");
            return render;
        }

        // setChoice must have been called before any non-null entry is drawn, or this throws a
        // NullPointerException.
        render.setIcon(choice.images.get(value));

        if (showText) {
            render.setText(choice.choices.get(value));
        } else {
            render.setText(null);
        }
        if (isSelected) {
            render.setForeground(list.getSelectionForeground());
            render.setBackground(list.getSelectionBackground());
        } else {
            render.setForeground(list.getForeground());
            render.setBackground(list.getBackground());
        }
        return render;
    }

    public void setChoice(ChoiceImageDef choice) {
        this.choice = choice;
    }
}
