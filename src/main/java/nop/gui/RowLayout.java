package nop.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JTextField;

/** Lays out the visible components in one horizontal row at their preferred
 *  sizes, left aligned and vertically centred. A JTextField at the end of the
 *  row takes the remaining width. In tabbed mode every component starts at
 *  the next tab stop (multiple of {@link #TAB} pixels), so that consecutive
 *  rows line up in columns.
 */
public class RowLayout implements LayoutManager {
    /** Distance of the tab stops in tabbed mode. */
    public static final int TAB = 80;
    private final int gap;
    private final boolean tabbed;

    /** Row with a gap of 5 pixels. */
    public RowLayout() {
        this(5, false);
    }

    /** Row with the given gap between components. */
    public RowLayout(int gap) {
        this(gap, false);
    }

    /** Row with a gap of 5 pixels, on tab stops if tabbed. */
    public RowLayout(boolean tabbed) {
        this(5, tabbed);
    }

    private RowLayout(int gap, boolean tabbed) {
        this.gap = gap;
        this.tabbed = tabbed;
    }

    public void addLayoutComponent(String name, Component comp) {
        // no constraints
    }

    public void removeLayoutComponent(Component comp) {
        // no constraints
    }

    /** x position of the next component after a row ending at end. */
    private int next(int end, boolean first) {
        if (first) {
            return 0;
        }
        int x = end + gap;
        if (tabbed) {
            x = (x + TAB - 1) / TAB * TAB;
        }
        return x;
    }

    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            int end = 0;
            int height = 0;
            boolean first = true;
            for (Component c : parent.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = c.getPreferredSize();
                end = next(end, first) + d.width;
                height = Math.max(height, d.height);
                first = false;
            }
            Insets in = parent.getInsets();
            return new Dimension(end + in.left + in.right, height + in.top + in.bottom);
        }
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            int height = parent.getHeight() - in.top - in.bottom;
            int right = parent.getWidth() - in.right;
            Component last = null;
            for (Component c : parent.getComponents()) {
                if (c.isVisible()) {
                    last = c;
                }
            }
            int end = 0;
            boolean first = true;
            for (Component c : parent.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = c.getPreferredSize();
                int x = in.left + next(end, first);
                int w = d.width;
                if (c == last && c instanceof JTextField) {
                    w = Math.max(w, right - x);
                }
                int h = Math.min(d.height, height);
                c.setBounds(x, in.top + (height - h) / 2, w, h);
                end = x - in.left + w;
                first = false;
            }
        }
    }
}
