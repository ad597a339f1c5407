/*
 * Arranges a container's children as (label, control) pairs, each pair forming a row.
 * preferredLayoutSize sums the row heights, and layoutContainer calls it again to find how much
 * spare height the parent has. Both methods share labelWidth and at, so they agree on which
 * components count and how wide the first column is. Both also lock the AWT tree while they read
 * the child list.
 */
package nop.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JScrollPane;

/** Two-column form layout. Components are added in pairs (label, control):
 *  the first column is as wide as the widest label, the second column takes
 *  the remaining width. The row height is the larger preferred height of the
 *  pair; rows whose components are both invisible take no space. Extra
 *  height is given to rows holding a scroll pane.
 */
public class CellLayout implements LayoutManager {
    /**
     * Horizontal gap between the label column and the control column.
     */
    private static final int HGAP = 10;
    /**
     * Gap between visible rows; none is added above the first row.
     */
    private static final int VGAP = 5;

    /** Creates the layout. */
    public CellLayout() {
    }

    public void addLayoutComponent(String name, Component comp) {
        // no constraints
    }

    public void removeLayoutComponent(Component comp) {
        // no constraints
    }

    private static Component at(Component[] cs, int i) {
        // An index past the end, as with an odd child count whose last label has no control, gives
        // null just like an invisible component, so that row half is treated as empty.
        return i < cs.length && cs[i].isVisible() ? cs[i] : null;
    }

    private static int prefHeight(Component c) {
        return c == null ? 0 : c.getPreferredSize().height;
    }

    private static int prefWidth(Component c) {
        return c == null ? 0 : c.getPreferredSize().width;
    }

    /** Width of the label column. */
    private static int labelWidth(Component[] cs) {
        int w = 0;
        for (int i = 0; i < cs.length; i += 2) {
            // Every visible label counts, even one whose control is hidden; labels 40 and 70 wide
            // give a column 70 wide.
            w = Math.max(w, prefWidth(at(cs, i)));
        }
        return w;
    }

    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            Component[] cs = parent.getComponents();
            int labelW = labelWidth(cs);
            int controlW = 0;
            int height = 0;
            boolean first = true;
            for (int i = 0; i < cs.length; i += 2) {
                Component label = at(cs, i);
                Component control = at(cs, i + 1);
                if (label == null && control == null) {
                    continue;
                }
                controlW = Math.max(controlW, prefWidth(control));
                // With rows 20 and 25 high the total is 20 + 5 + 25 = 50, since the gap is added
                // only before the second and later rows.
                height += Math.max(prefHeight(label), prefHeight(control)) + (first ? 0 : VGAP);
                first = false;
            }
            Insets in = parent.getInsets();
            return new Dimension(labelW + HGAP + controlW + in.left + in.right,
                height + in.top + in.bottom);
        }
    }

    public Dimension minimumLayoutSize(Container parent) {
        // The minimum equals the preferred size, so no row is ever squeezed below its preferred
        // height.
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Component[] cs = parent.getComponents();
            Insets in = parent.getInsets();
            int labelW = labelWidth(cs);
            int controlX = in.left + labelW + HGAP;
            // Clamped to 0 when the parent is narrower than the label column plus gap.
            int controlW = Math.max(0, parent.getWidth() - in.right - controlX);
            // extra height for rows with scroll panes
            int extra = parent.getHeight() - preferredLayoutSize(parent).height;
            // A row is counted by the same test that sets stretch below, so the division never
            // runs with zero; 100 spare pixels over 3 scroll rows give 33 each and leave 1 pixel
            // unused.
            int stretchRows = 0;
            for (int i = 1; i < cs.length; i += 2) {
                if (at(cs, i) instanceof JScrollPane) {
                    stretchRows++;
                }
            }
            int y = in.top;
            for (int i = 0; i < cs.length; i += 2) {
                Component label = at(cs, i);
                Component control = at(cs, i + 1);
                if (label == null && control == null) {
                    continue;
                }
                int rowH = Math.max(prefHeight(label), prefHeight(control));
                boolean stretch = control instanceof JScrollPane;
                // Spare height is negative when the parent is smaller than preferred, and then no
                // row grows.
                if (stretch && extra > 0) {
                    rowH += extra / stretchRows;
                }
                if (label != null) {
                    int h = Math.min(prefHeight(label), rowH);
                    // In a stretched row the label stays at the top; in other rows it is centred
                    // vertically.
                    int ly = stretch ? y : y + (rowH - h) / 2;
                    label.setBounds(in.left, ly, labelW, h);
                }
                if (control != null) {
                    int h = stretch ? rowH : Math.min(prefHeight(control), rowH);
                    control.setBounds(controlX, y + (rowH - h) / 2, controlW, h);
                }
                y += rowH + VGAP;
            }
        }
    }
}
