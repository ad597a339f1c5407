/*
 * Builds a ConfigDialog on the Swing thread, adds one text setting, types a new value into its
 * first text field and presses OK. A fresh Config on the same file then has to return the typed
 * value, not the default given to addText.
 */
package nop.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import nop.Config;

public class ConfigDialogTest {

    /** the first text field below c */
    private static JTextField field(Component c) {
        // Depth-first search. A component that is not a Container is searched through an empty
        // child array, so every leaf without a text field yields null and the recursion stops
        // there.
        if (c instanceof JTextField) {
            return (JTextField) c;
        }
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            JTextField f = field(child);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void okWithoutAfterSaveActionSavesTheValues() throws Exception {
        File dir = Files.createTempDirectory("configdialog").toFile();
        System.setProperty("user.dir", dir.getPath());
        String file = new File(dir, "test.props").getPath();
        Config config = new Config(file, "Test");
        // All dialog work runs inside invokeAndWait, so actionOK has finished saving before the
        // assertion reads the file.
        SwingUtilities.invokeAndWait(() -> {
            ConfigDialog dlg = new ConfigDialog(null, "Einstellungen", config);
            dlg.addTab("Server");
            dlg.addText("server", "Server", "localhost");
            field(dlg.getContentPane()).setText("karten.example");
            dlg.actionOK();
            dlg.dispose();
        });
        assertEquals("karten.example", new Config(file, "Test").get("server"));
    }
}
