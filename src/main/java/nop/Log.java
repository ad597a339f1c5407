package nop;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import nop.gui.Lang;
import nop.gui.MenuAction;
import nop.ndsc.NDSC;

/**
 * Program log: a log file in the work directory (<code>ndsc.log</code>, new for each run)
 * and a log window.
 * Lines carry the time and the level ("E" for errors).
 * Levels: 0 warning, 1 info, 2 progress, 4 debug; a message is logged when its level is
 * at most the threshold (config key <code>logLevel</code>, default 2).
 * Errors are always logged and bring up the log window; in batch mode or without a
 * screen they go to stderr instead.
 */
public final class Log {

    /** Name of the log file in the work directory. */
    public static final String LOG_FILE = "ndsc.log";

    /** Maximum number of characters kept in the log window. */
    private static final int MAX_WINDOW_TEXT = 500000;

    private static final Object LOCK = new Object();
    private static final ThreadLocal<Deque<String>> CONTEXT = ThreadLocal.withInitial(ArrayDeque::new);

    private static volatile int threshold = 2;
    private static PrintWriter file;
    private static boolean fileFailed;

    private static Frame owner;
    private static JDialog dialog;
    private static JTextArea area;
    private static final StringBuilder pending = new StringBuilder();
    private static MenuAction showAction;

    private Log() {
    }

    /** Reads the threshold (key <code>logLevel</code>) from the config; may be called repeatedly. */
    public static void setConfig(Config config) {
        if (config != null) {
            threshold = config.getInt("logLevel", 2);
        }
    }

    /** Sets the owner frame of the log window. */
    public static void setOwner(Frame frame) {
        synchronized (LOCK) {
            if (owner == frame) return;
            owner = frame;
            if (dialog != null) {
                // recreate under the new owner, keeping the text
                pending.setLength(0);
                pending.append(area.getText());
                boolean visible = dialog.isVisible();
                dialog.dispose();
                dialog = null;
                area = null;
                if (visible) SwingUtilities.invokeLater(Log::showWindow);
            }
        }
    }

    /** @return the log window (created on first use) */
    public static Window getInstance() {
        synchronized (LOCK) {
            if (dialog == null) createDialog();
            return dialog;
        }
    }

    /** @return an action that shows the log window */
    public static MenuAction getShowLogAction() {
        synchronized (LOCK) {
            if (showAction == null) {
                showAction = new MenuAction("Protokoll anzeigen") {
                    public void act() {
                        showWindow();
                    }
                };
            }
            return showAction;
        }
    }

    /** @return true if messages of this level are logged */
    public static boolean log(int level) {
        return level <= threshold;
    }

    /** Logs the message to file and window if the level is enabled. */
    public static void log(int level, String msg) {
        if (!log(level)) return;
        String line = format(Integer.toString(level), msg);
        writeFile(line);
        if (isQuiet()) {
            System.out.println(line);
        } else {
            appendWindow(line, false);
        }
    }

    /** Logs an exception with its stack trace and shows it to the user. */
    public static void log(String context, Throwable ex) {
        String line = format("E", context + ": " + ex);
        String trace = stackTrace(ex);
        writeFile(line + "\n" + trace);
        if (isQuiet()) {
            System.err.println(line);
            System.err.println(trace);
        } else {
            appendWindow(line + "\n" + trace, true);
        }
    }

    /** Reports an error to the user: log window (brought up), or stderr in batch mode. */
    public static void error(String msg) {
        String line = format("E", msg);
        writeFile(line);
        if (isQuiet()) {
            System.err.println(line);
        } else {
            appendWindow(line, true);
        }
    }

    /** Writes an exception with its stack trace to the log file only. */
    public static void fileLog(String context, Throwable ex) {
        writeFile(format("E", context + ": " + ex) + "\n" + stackTrace(ex));
    }

    /** Writes the message to the log file only, if the level is enabled. */
    public static void fileLog(int level, String msg) {
        if (log(level)) writeFile(format(Integer.toString(level), msg));
    }

    /** Pushes a context that is put in front of the messages of this thread. */
    public static void addContext(String context) {
        CONTEXT.get().push(context);
    }

    /** Removes the innermost context of this thread. */
    public static void releaseContext() {
        Deque<String> stack = CONTEXT.get();
        if (!stack.isEmpty()) stack.pop();
    }

    private static boolean isQuiet() {
        return NDSC.batchMode || GraphicsEnvironment.isHeadless();
    }

    private static String format(String tag, String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append(new SimpleDateFormat("HH:mm:ss").format(new Date())).append(" [").append(tag).append("] ");
        Deque<String> stack = CONTEXT.get();
        for (java.util.Iterator<String> it = stack.descendingIterator(); it.hasNext();) {
            sb.append(it.next()).append(": ");
        }
        return sb.append(msg).toString();
    }

    private static String stackTrace(Throwable ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString().stripTrailing();
    }

    private static void writeFile(String text) {
        synchronized (LOCK) {
            if (file == null && !fileFailed) {
                File f = new File(NDSC.getWorkDir(), LOG_FILE);
                try {
                    file = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8));
                } catch (IOException | RuntimeException ex) {
                    fileFailed = true;
                    System.err.println("Log file " + f + " cannot be written: " + ex);
                }
            }
            if (file != null) {
                file.println(text);
                file.flush();
            }
        }
    }

    /** Appends to the window text on the EDT; brings the window up if asked to. */
    private static void appendWindow(String text, boolean show) {
        SwingUtilities.invokeLater(() -> {
            synchronized (LOCK) {
                if (area == null) {
                    pending.append(text).append('\n');
                    trim(pending);
                } else {
                    area.append(text + "\n");
                    int excess = area.getDocument().getLength() - MAX_WINDOW_TEXT;
                    if (excess > 0) area.replaceRange("", 0, excess);
                    area.setCaretPosition(area.getDocument().getLength());
                }
            }
            if (show) showWindow();
        });
    }

    private static void trim(StringBuilder sb) {
        if (sb.length() > MAX_WINDOW_TEXT) sb.delete(0, sb.length() - MAX_WINDOW_TEXT);
    }

    private static void showWindow() {
        Window w = getInstance();
        if (!w.isVisible()) w.setVisible(true);
        w.toFront();
    }

    /** Builds the log window; the caller holds LOCK. */
    private static void createDialog() {
        final JDialog dlg = new JDialog(owner, Lang.translate("nop", "Log.title", "Protokoll"), false);
        final JTextArea text = new JTextArea(pending.toString());
        pending.setLength(0);
        dialog = dlg;
        area = text;
        area.setEditable(false);
        area.setLineWrap(false);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton clear = new JButton(Lang.translate("nop", "Log.clear", "Leeren"));
        clear.addActionListener(e -> text.setText(""));
        JButton close = new JButton(Lang.translate("nop", "Log.close", "Schließen"));
        close.addActionListener(e -> dlg.setVisible(false));
        buttons.add(clear);
        buttons.add(close);
        dialog.getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        dialog.setSize(700, 400);
        dialog.setLocationRelativeTo(owner);
    }
}
