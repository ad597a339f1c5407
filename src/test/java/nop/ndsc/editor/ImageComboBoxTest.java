/*
 * Renders two list cells of an ImageComboBox. Row 0 with a null value shows the empty entry's
 * text. Value 1, the second choice, sits at row 2 after the empty entry and shows no text, where a
 * null label text counts as empty.
 */
package nop.ndsc.editor;

import static org.junit.Assert.assertEquals;

import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.Test;

import nop.ndsc.data.ChoiceImageDef;

public class ImageComboBoxTest {

    @Test
    public void imageOnlyEntryAfterTheEmptyEntryShowsNoText() {
        ImageComboBox box = new ImageComboBox(false);
        box.setChoice(new ChoiceImageDef(new String[] { "Wald", "See" }, new String[] { "wald.png", "see.png" }));
        JList<Object> list = new JList<Object>();
        JLabel empty = (JLabel) box.getListCellRendererComponent(list, null, 0, false, false);
        assertEquals("keiner", empty.getText());
        JLabel lake = (JLabel) box.getListCellRendererComponent(list, 1L, 2, false, false);
        assertEquals("", lake.getText() == null ? "" : lake.getText());
    }
}
