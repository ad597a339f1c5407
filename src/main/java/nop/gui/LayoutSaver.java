package nop.gui;

import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import nop.Log;

/** Keeps the bounds of a window across sessions: on construction the stored
 *  bounds (if any and visible on a screen) are restored; afterwards every
 *  move, resize and close of the shown window stores them under the window's name.
 *  The storage is the static data source (see {@link #setDataSource});
 *  without one the bounds are only kept in memory for this session.
 */
public class LayoutSaver {
    private static LayoutSaverDataSource dataSource;
    private static final Map<String, Rectangle> memory = new HashMap<String, Rectangle>();

    private final String name;
    private final Window window;

    /** Restores the bounds of w stored under name and keeps them stored. */
    public LayoutSaver(String name, Window w) {
        this.name = name;
        this.window = w;
        restore();
        w.addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent e) { store(); }
            public void componentResized(ComponentEvent e) { store(); }
        });
        w.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { store(); }
        });
    }

    /** Sets the storage for all layouts (nop.ndsc installs its settings table). */
    public static synchronized void setDataSource(LayoutSaverDataSource source) {
        dataSource = source;
    }

    private static synchronized Rectangle load(String name) {
        if (dataSource != null) {
            return dataSource.loadLayout(name);
        }
        Rectangle r = memory.get(name);
        return r == null ? null : new Rectangle(r);
    }

    private static synchronized void save(String name, Rectangle r) {
        if (dataSource != null) {
            dataSource.saveLayout(name, r);
        }
        else {
            memory.put(name, new Rectangle(r));
        }
    }

    private void restore() {
        try {
            Rectangle r = load(name);
            if (r != null && r.width > 0 && r.height > 0 && isOnScreen(r)) {
                window.setBounds(r);
            }
        }
        catch (RuntimeException ex) {
            Log.fileLog("restoring layout " + name, ex);
        }
    }

    private void store() {
        if (!window.isShowing()) {
            return; // bounds of a hidden window are not reliable
        }
        if (window instanceof Frame && ((Frame) window).getExtendedState() != Frame.NORMAL) {
            return; // keep the normal bounds of maximized/iconified frames
        }
        try {
            save(name, window.getBounds());
        }
        catch (RuntimeException ex) {
            Log.fileLog("storing layout " + name, ex);
        }
    }

    /** True if at least a part of r (its top area) lies on a screen. */
    private static boolean isOnScreen(Rectangle r) {
        if (GraphicsEnvironment.isHeadless()) {
            return true;
        }
        Rectangle title = new Rectangle(r.x, r.y, r.width, Math.min(r.height, 30));
        for (GraphicsDevice dev : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            Rectangle screen = dev.getDefaultConfiguration().getBounds();
            Rectangle common = screen.intersection(title);
            if (common.width >= 50 && common.height > 0) {
                return true;
            }
        }
        return false;
    }
}
