package nop.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Button that opens a file chooser and writes the selected file into a
 *  text field. The chooser starts in {@link #lastDir} (or at the file in the
 *  field). For full paths lastDir becomes the folder of the selection; for
 *  relative names lastDir is the fixed base folder the names refer to.
 */
public class FileSelectButton extends JButton implements ActionListener {
    /** Start folder of the chooser; null: derived from the field content. */
    protected String lastDir;
    private final JTextField target;
    private final boolean fullPath;
    private final int mode;

    /** Selects a file and stores its full path in target. */
    public FileSelectButton(JTextField target) {
        this(target, true, false);
    }

    /** Selects a file into target.
     * @param target field receiving the file name
     * @param fullPath true: store the absolute path; false: store the path
     *   relative to the start folder (lastDir) when the file lies below it,
     *   else the absolute path
     * @param directories true: folders may be selected as well as files
     */
    public FileSelectButton(JTextField target, boolean fullPath, boolean directories) {
        this(target, fullPath, directories ? JFileChooser.FILES_AND_DIRECTORIES
                : JFileChooser.FILES_ONLY);
    }

    /** Selects into target with a JFileChooser selection mode (for ConfigDialog). */
    FileSelectButton(JTextField target, boolean fullPath, int mode) {
        super(Lang.translate("nop", "FileSelectButton.text", "..."));
        this.target = target;
        this.fullPath = fullPath;
        this.mode = mode;
        addActionListener(this);
    }

    /** Opens the file chooser and writes the selection into the field. */
    public void actionPerformed(ActionEvent e) {
        String text = target.getText().trim();
        File current = text.length() == 0 ? null : new File(text);
        File start;
        if (lastDir != null) {
            start = new File(lastDir);
        }
        else if (current != null && current.isAbsolute()) {
            start = current.isDirectory() ? current : current.getParentFile();
        }
        else {
            start = new File(System.getProperty("user.dir"));
        }
        JFileChooser chooser = new JFileChooser(start);
        chooser.setFileSelectionMode(mode);
        if (current != null) {
            File sel = current.isAbsolute() ? current : new File(start, text);
            if (sel.exists()) {
                chooser.setSelectedFile(sel);
            }
        }
        Component parent = SwingUtilities.getWindowAncestor(this);
        if (chooser.showDialog(parent == null ? this : parent,
                Lang.translate("nop", "FileSelectButton.select", "Auswählen"))
                != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File f = chooser.getSelectedFile();
        if (f == null) {
            return;
        }
        target.setText(fullPath || lastDir == null ? f.getAbsolutePath() : relative(lastDir, f));
        File dir = f.isDirectory() ? f : f.getParentFile();
        if (fullPath && dir != null) {
            lastDir = dir.getAbsolutePath(); // relative names keep their base
        }
    }

    /** Path of f relative to base if f lies below base, else absolute. */
    private static String relative(String base, File f) {
        String b = new File(base).getAbsolutePath();
        String p = f.getAbsolutePath();
        if (!b.endsWith(File.separator)) {
            b += File.separator;
        }
        return p.startsWith(b) ? p.substring(b.length()) : p;
    }
}
