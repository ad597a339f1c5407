/*
 * Edits an icon file name: a read-only text field in the center holds the name, a label on the
 * left shows the loaded icon, and a file button on the right fills in the name. updateIcon runs
 * after each setText and after each file choice.
 */
package nop.ndsc.editor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nop.gui.FileSelectButton;
import nop.ndsc.table.FieldIcon;

/** An Icon selector that shows the current icon.
 */
public class IconSelector extends JPanel {

    private JLabel iconLabel;
    private FileSelectButton select;
    private JTextField name;

    public IconSelector() {
        super(new BorderLayout(5, 5));
        add(name = new JTextField(10));
        add(iconLabel = new JLabel(), BorderLayout.WEST);
        add(select = new IconSelectButton(name), BorderLayout.EAST);
        name.setEditable(false);
    }

    public String getText() {
        return name.getText();
    }

    public void setText(String name) {
        this.name.setText(name);
        updateIcon();
    }

    /** The user has changed the icon.
        Update the icon.
     */
    private void updateIcon() {
        // Flushes the previous image before it is replaced, so its pixel data can be released.
        ImageIcon old = (ImageIcon)iconLabel.getIcon();
        if (old != null) {
            old.getImage().flush();
        }
        ImageIcon icon = null;
        String fileName = name.getText();
        // A name of four characters or fewer loads nothing: ".png" clears the icon, while "a.png"
        // is loaded.
        if (fileName != null  &&  fileName.length() > 4) {
            icon = FieldIcon.getIcon(fileName);
        }
        iconLabel.setIcon(icon);
    }

    public void setEnabled(boolean enabled) {
        select.setEnabled(enabled);
        name.setVisible(enabled);
    }

    class IconSelectButton extends FileSelectButton {
        public IconSelectButton(JTextField name) {
            super(name, false, false);
        }
        public void actionPerformed(ActionEvent e) {
            // Each click restarts in the icon store, so a directory set with setLastDir lasts only
            // until the next click.
            lastDir = FieldIcon.getIconStore();
            super.actionPerformed(e);
            IconSelector.this.updateIcon();
        }
        public void setLastDir(String dir) {
            lastDir = dir;
        }
    }
}
