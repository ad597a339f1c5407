package nop.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import nop.Config;

/** Modal settings dialog editing keys of a {@link Config}.
 *
 * <p>API (add all entries before the first display; labels are German and
 * are translated with the key as term, context "ConfigDialog"):
 * <ul>
 * <li>{@code new ConfigDialog(Frame owner, String title, Config config)}</li>
 * <li>{@code addTab(String title)}: the following entries go into a new tab
 *     (call it before the first entry).</li>
 * <li>{@code addText(key, label, String def)}: text field, stored as is.</li>
 * <li>{@code addInt(key, label, int def)}: text field, must hold an integer.</li>
 * <li>{@code addCheck(key, label, boolean def)}: check box, stored "true"/"false".</li>
 * <li>{@code addChoice(key, label, String[] values, int def)}: combo box,
 *     stored as the index (read it with getInt).</li>
 * <li>{@code addFile(key, label, String def)} / {@code addDir(key, label, String def)}:
 *     text field with a chooser button, stored as full path.</li>
 * <li>{@code setAfterSave(Runnable r)}: run after the values were saved.</li>
 * <li>{@code display()}: loads every entry from the config (key unset: the
 *     default), shows the dialog; OK checks the entries, writes them with
 *     {@code config.set}, calls {@code config.save()} and then the after-save
 *     action. Cancel/ESC/close discard the changes.</li>
 * </ul>
 * An entry whose key is unset and whose value still equals its default is
 * not written, so "unset" stays distinguishable (e.g. for auto configuration).
 */
public class ConfigDialog extends AbstractDialog {
    private final Config config;
    private final List<Entry> entries = new ArrayList<Entry>();
    private final JTabbedPane tabs = new JTabbedPane();
    private JPanel current;
    private Runnable afterSave;

    /** Creates the (modal) settings dialog for config. */
    public ConfigDialog(Frame owner, String title, Config config) {
        super(owner, title, true);
        setLanguageContext(null, "ConfigDialog");
        this.config = config;
        getContentPane().add(tabs, BorderLayout.CENTER);
    }

    /** Starts a new tab; the following entries go into it. */
    public void addTab(String title) {
        current = new JPanel(new CellLayout());
        // The "tab." prefix keeps tab titles apart from entry keys in the translations.
        tabs.addTab(translate("tab." + title, title), page(current));
    }

    /** Adds a text entry. */
    public void addText(String key, String label, String def) {
        JTextField field = new JTextField(30);
        entries.add(new TextEntry(key, label, def, field, false));
        row(new JLabel(translate(key, label)), field);
    }

    /** Adds an integer entry. */
    public void addInt(String key, String label, int def) {
        JTextField field = new JTextField(8);
        entries.add(new TextEntry(key, label, Integer.toString(def), field, true));
        JPanel p = new JPanel(new BorderLayout());
        p.add(field, BorderLayout.WEST);
        row(new JLabel(translate(key, label)), p);
    }

    /** Adds a check box entry. */
    public void addCheck(String key, String label, boolean def) {
        JCheckBox box = new JCheckBox(translate(key, label));
        entries.add(new CheckEntry(key, def, box));
        // The empty label keeps the label/control pairing of the row; the check box shows its own
        // translated text.
        row(new JLabel(), box);
    }

    /** Adds a choice entry stored as index into values. */
    public void addChoice(String key, String label, String[] values, int def) {
        JComboBox<String> combo = new JComboBox<String>(values);
        entries.add(new ChoiceEntry(key, def, combo));
        JPanel p = new JPanel(new BorderLayout());
        p.add(combo, BorderLayout.WEST);
        row(new JLabel(translate(key, label)), p);
    }

    /** Adds a file entry (full path). */
    public void addFile(String key, String label, String def) {
        addPath(key, label, def, JFileChooser.FILES_ONLY);
    }

    /** Adds a folder entry (full path). */
    public void addDir(String key, String label, String def) {
        addPath(key, label, def, JFileChooser.DIRECTORIES_ONLY);
    }

    private void addPath(String key, String label, String def, int mode) {
        JTextField field = new JTextField(30);
        entries.add(new TextEntry(key, label, def, field, false));
        JPanel p = new JPanel(new BorderLayout(5, 0));
        p.add(field);
        p.add(new FileSelectButton(field, true, mode), BorderLayout.EAST);
        row(new JLabel(translate(key, label)), p);
    }

    /** Sets the action run after OK saved the values. */
    public void setAfterSave(Runnable r) {
        afterSave = r;
    }

    /** Loads the values from the config and shows the dialog. */
    public void display() {
        for (Entry e : entries) {
            e.load();
        }
        center();
        setVisible(true);
    }

    /** Checks and stores all entries, saves the config and closes. */
    public void actionOK() {
        // Every entry is checked before any is stored, so one invalid integer leaves the config
        // untouched. The first error stops the loop and the dialog stays open.
        for (Entry e : entries) {
            String error = e.check();
            if (error != null) {
                JOptionPane.showMessageDialog(this, error,
                    getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        for (Entry e : entries) {
            e.store();
        }
        // The config is saved before the dialog hides and before the after-save action runs, so
        // that action sees the saved state.
        config.save();
        setVisible(false);
        if (afterSave != null) {
            afterSave.run();
        }
    }

    /** Closes without storing. */
    public void actionCancel() {
        setVisible(false);
    }

    private void row(JComponent label, JComponent control) {
        // current is null until addTab is called, so adding an entry before the first tab throws a
        // NullPointerException.
        current.add(label);
        current.add(control);
    }

    private static Component page(JPanel cells) {
        JPanel top = new JPanel(new BorderLayout());
        top.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // NORTH keeps the rows at their preferred height at the top of the page, and the scroll
        // pane lets long tabs scroll.
        top.add(cells, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(top);
        scroll.setBorder(null);
        return scroll;
    }

    /** A control bound to a config key. */
    private abstract class Entry {
        final String key;
        final String def;

        Entry(String key, String def) {
            this.key = key;
            this.def = def;
        }

        /** Current value as stored text. */
        abstract String value();

        /** Shows the stored value (or the default). */
        abstract void load();

        /** Error message if the value is invalid, else null. */
        String check() {
            return null;
        }

        void store() {
            String v = value();
            // A key is written only when it is already set or the value differs from the default.
            // An unset check box with default true that is still ticked writes nothing, so the key
            // stays unset.
            if (config.get(key) != null || !v.equals(def)) {
                config.set(key, v);
            }
        }
    }

    private class TextEntry extends Entry {
        private final String label;
        private final JTextField field;
        private final boolean integer;

        TextEntry(String key, String label, String def, JTextField field, boolean integer) {
            super(key, def);
            this.label = label;
            this.field = field;
            this.integer = integer;
        }

        String value() {
            // Text is trimmed, so check and store see the same value and surrounding spaces are
            // never written.
            return field.getText().trim();
        }

        void load() {
            if (integer) {
                // def always came from Integer.toString, so parsing it cannot fail.
                field.setText(Integer.toString(config.getInt(key, Integer.parseInt(def))));
            }
            else {
                field.setText(config.get(key, def));
            }
        }

        String check() {
            if (!integer) {
                return null;
            }
            try {
                Integer.parseInt(value());
                return null;
            }
            catch (NumberFormatException ex) {
                // Focus moves to the invalid field first, so it is ready for correction once the
                // message is closed.
                field.requestFocusInWindow();
                return translate("notInteger", "${1}: bitte eine ganze Zahl eingeben.",
                    translate(key, label));
            }
        }
    }

    private class CheckEntry extends Entry {
        private final JCheckBox box;

        CheckEntry(String key, boolean def, JCheckBox box) {
            super(key, Boolean.toString(def));
            this.box = box;
        }

        String value() {
            return Boolean.toString(box.isSelected());
        }

        void load() {
            box.setSelected(config.isTrue(key, Boolean.parseBoolean(def)));
        }
    }

    private class ChoiceEntry extends Entry {
        private final JComboBox<String> combo;

        ChoiceEntry(String key, int def, JComboBox<String> combo) {
            super(key, Integer.toString(def));
            this.combo = combo;
        }

        String value() {
            // With an empty values array nothing is selected and "-1" is stored.
            return Integer.toString(combo.getSelectedIndex());
        }

        void load() {
            int i = config.getInt(key, Integer.parseInt(def));
            // A stored index outside the current values, for example after the list got shorter,
            // is ignored and the combo box keeps its initial selection.
            if (i >= 0 && i < combo.getItemCount()) {
                combo.setSelectedIndex(i);
            }
        }
    }
}
