package nop.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/** Modeless window showing the progress of a long operation: a heading,
 *  a detail line and a progress bar. All methods may be called from worker
 *  threads; the display is updated on the event dispatch thread.
 *  A shared instance is available through {@link #get()}.
 */
public class ProgressDialog extends JDialog {
    private static ProgressDialog instance;

    private final JLabel heading = new JLabel(" ");
    private final JLabel detail = new JLabel(" ");
    private final JProgressBar bar = new JProgressBar();
    private volatile int value;
    private volatile int max;
    private final AtomicBoolean updatePending = new AtomicBoolean(false);

    /** Creates a progress dialog (not shown before {@link #start}). */
    public ProgressDialog(Frame owner) {
        super(owner, Lang.translate("nop", "ProgressDialog.title", "Fortschritt"), false);
        JPanel pane = new JPanel(new BorderLayout(5, 5));
        pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        pane.add(heading, BorderLayout.NORTH);
        pane.add(detail, BorderLayout.CENTER);
        bar.setStringPainted(true);
        bar.setPreferredSize(new Dimension(360, 20));
        pane.add(bar, BorderLayout.SOUTH);
        setContentPane(pane);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        pack();
    }

    /** Returns the shared instance, creating it for the owner if needed. */
    public static synchronized ProgressDialog get(Frame owner) {
        if (instance == null) {
            instance = new ProgressDialog(owner);
        }
        return instance;
    }

    /** Returns the shared instance (created without owner if needed). */
    public static synchronized ProgressDialog get() {
        return get(null);
    }

    /** Resets the progress to 0 of max, sets the heading and shows the dialog. */
    public void start(final String text, final int max) {
        this.max = max;
        this.value = 0;
        onEDT(() -> {
            heading.setText(text);
            detail.setText(" ");
            setTitle(text);
            bar.setIndeterminate(max <= 0);
            bar.setMaximum(Math.max(max, 1));
            bar.setValue(0);
            if (!isVisible()) {
                setLocationRelativeTo(getOwner());
                setVisible(true);
            }
        });
    }

    /** Sets the detail line. */
    public void setText(final String text) {
        onEDT(() -> detail.setText(text));
    }

    /** Advances the progress by one step. */
    public void increment() {
        increment(1);
    }

    /** Advances the progress by n steps. */
    public void increment(int n) {
        synchronized (this) {
            value += n;
        }
        // coalesce the many increments into few display updates
        if (updatePending.compareAndSet(false, true)) {
            onEDT(() -> {
                updatePending.set(false);
                bar.setValue(Math.min(value, Math.max(max, 1)));
            });
        }
    }

    /** Hides the dialog. */
    public void end() {
        onEDT(() -> setVisible(false));
    }

    /** Runs r now when on the event dispatch thread, else later on it. */
    private static void onEDT(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        }
        else {
            SwingUtilities.invokeLater(r);
        }
    }
}
