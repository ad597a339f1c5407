package nop.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/** Modal colour selection with a JColorChooser. Preset the colour with
 *  {@link #setColor}, show with setVisible(true), then read {@link #getColor}:
 *  the chosen colour after OK, the preset after cancel (never null).
 */
public class ColorSelectDialog extends JDialog {
    private final JColorChooser chooser = new JColorChooser();
    private Color color = Color.WHITE;

    /** Creates the modal dialog owned by a dialog. */
    public ColorSelectDialog(Dialog owner) {
        super(owner, Lang.translate("nop", "ColorSelectDialog.title", "Farbe wählen"), true);
        JPanel buttons = new JPanel(new FlowLayout());
        JButton ok = new JButton(Lang.translate("nop", "AbstractDialog.ok", "OK"));
        JButton cancel = new JButton(Lang.translate("nop", "AbstractDialog.cancel", "Abbruch"));
        ok.addActionListener(e -> {
            Color c = chooser.getColor();
            if (c != null) {
                color = c;
            }
            setVisible(false);
        });
        cancel.addActionListener(e -> setVisible(false));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(chooser, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        getRootPane().registerKeyboardAction(e -> setVisible(false),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
    }

    /** Presets the colour (null keeps the current one). */
    public void setColor(Color c) {
        if (c != null) {
            color = c;
            chooser.setColor(c);
        }
    }

    /** Returns the chosen colour, or the preset if cancelled. */
    public Color getColor() {
        return color;
    }
}
