package nop.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.plaf.basic.BasicArrowButton;

import nop.Log;

/** Action for menus and buttons: the subclass implements {@link #act()}.
 *  The (German) name is translated through {@link Lang}; menu items and
 *  buttons created here share the action, so setEnabled applies to all.
 */
public abstract class MenuAction extends AbstractAction {
    /** The button created last by getButton/getArrowButton (popup anchor). */
    protected AbstractButton button;

    /** Creates the action with the (German) name shown on items/buttons. */
    public MenuAction(String name) {
        super(Lang.translate(null, "MenuAction." + name, name));
    }

    /** The work of this action. */
    public abstract void act();

    /** Runs {@link #act()}, logging runtime errors. */
    public void actionPerformed(ActionEvent e) {
        try {
            act();
        }
        catch (RuntimeException ex) {
            // Only runtime exceptions are caught. They are logged with the action name and not
            // rethrown, so one failing action does not escape into the event handling.
            Log.log("executing action " + getValue(NAME), ex);
        }
    }

    /** Returns a new menu item for this action. */
    public JMenuItem getItem() {
        // Menu items are not recorded in button; only buttons serve as popup anchor.
        return new JMenuItem(this);
    }

    /** Returns a new button for this action. */
    public JButton getButton() {
        JButton b = new JButton(this);
        // Each call replaces the anchor, so a popup opens at the most recently created button.
        button = b;
        return b;
    }

    /** Returns a small arrow button (direction as in SwingConstants)
     *  firing this action. */
    public JButton getArrowButton(int direction) {
        final BasicArrowButton b = new BasicArrowButton(direction);
        // The arrow alone is shown; without this the action name would appear on the small button.
        b.setHideActionText(true);
        b.setAction(this); // Swing's own action link: follows setEnabled, held weakly
        button = b;
        return b;
    }
}
