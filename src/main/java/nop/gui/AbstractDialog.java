package nop.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/** Base of dialogs with an OK/Cancel button bar at the bottom.
 *  Subclasses put their content into the CENTER of the content pane
 *  (BorderLayout) and implement {@link #actionOK()} and {@link #actionCancel()}.
 *  OK calls actionOK; Cancel, ESC and closing the window call actionCancel.
 *  The constructor installs exactly one WindowListener (the closing handler),
 *  so subclasses may replace it via getWindowListeners()[0].
 */
public abstract class AbstractDialog extends TranslatingDialog {
    /** The OK button of the button bar. */
    protected JButton okButton;
    /** The Cancel button of the button bar. */
    protected JButton cancelButton;
    private JPanel buttonBar;

    /** Creates the dialog owned by a frame. */
    public AbstractDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        build(modal);
    }

    /** Creates the dialog owned by a dialog. */
    public AbstractDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        build(modal);
    }

    private void build(boolean modal) {
        getContentPane().setLayout(new BorderLayout());
        buttonBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        okButton = new JButton(Lang.translate("nop", "AbstractDialog.ok", "OK"));
        cancelButton = new JButton(Lang.translate("nop", "AbstractDialog.cancel", "Abbruch"));
        okButton.addActionListener(e -> actionOK());
        cancelButton.addActionListener(e -> actionCancel());
        buttonBar.add(okButton);
        buttonBar.add(cancelButton);
        getContentPane().add(buttonBar, BorderLayout.SOUTH);
        getRootPane().registerKeyboardAction(e -> actionCancel(),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        if (modal) {
            getRootPane().setDefaultButton(okButton);
        }
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                actionCancel();
            }
        });
    }

    /** Called by the OK button. */
    public abstract void actionOK();

    /** Called by the Cancel button, ESC and closing the window. */
    public abstract void actionCancel();

    /** Adds a component (button, check box, label, ...) to the button bar. */
    public void addButton(JComponent c) {
        buttonBar.add(c);
        buttonBar.revalidate();
    }

    /** Returns constraints for cell (x,y) of a GridBagLayout: anchored WEST,
     *  filling horizontally, with small insets. */
    public GridBagConstraints getGridPos(int x, int y) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = x > 0 ? 1.0 : 0.0;
        c.insets = new Insets(2, 5, 2, 5);
        return c;
    }

    /** Packs the dialog and centres it on its owner (or the screen). */
    public void center() {
        pack();
        setLocationRelativeTo(getOwner());
    }
}
