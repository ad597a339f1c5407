package nop.gui;

import java.awt.event.ActionEvent;

import nop.Log;

/** Menu action whose {@link #act()} runs in a new thread, so the GUI stays
 *  responsive during long work. act() must marshal its own GUI updates.
 */
public abstract class MenuThreadAction extends MenuAction {

    /** Creates the action with the (German) name. */
    public MenuThreadAction(String name) {
        super(name);
    }

    /** Starts {@link #act()} in a new thread; errors are logged. */
    public void actionPerformed(ActionEvent e) {
        Thread worker = new Thread(() -> {
            try {
                act();
            }
            catch (RuntimeException ex) {
                Log.log("executing action " + getValue(NAME), ex);
            }
        }, "MenuThreadAction " + getValue(NAME));
        worker.start();
    }
}
