package nop.gui;

import java.awt.Rectangle;

/** Storage for window bounds used by {@link LayoutSaver}. */
public interface LayoutSaverDataSource {
    /** Stores the bounds of the window named name. */
    void saveLayout(String name, Rectangle r);

    /** Returns the stored bounds of the window named name, or null. */
    Rectangle loadLayout(String name);
}
