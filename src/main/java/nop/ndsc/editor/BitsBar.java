/*
 * Shows which bits of a Bits value are set as a row of icon labels, using the icons and texts of
 * its BitsDef; in full mode each label carries its text beside the icon, otherwise the text is
 * only a tooltip.
 */
package nop.ndsc.editor;

import javax.swing.JLabel;
import javax.swing.JPanel;

import nop.gui.RowLayout;
import nop.ndsc.data.Bits;
import nop.ndsc.data.BitsDef;

/** 
 * Render a bit structure as combination of Icons on one row
 */
public class BitsBar extends JPanel {
    private boolean full;

    public BitsBar() {
        this(false);
    }
    public BitsBar(boolean full) {
        super(new RowLayout(5));
        this.full = full;
    }
    /**
     * Rebuilds the row from scratch; a clear bit adds no label, so an all-clear value leaves the
     * panel empty.
     */
    public void setBits(Bits bits) {
        removeAll();

        BitsDef def = bits.getDefinition();
        int max = def.size();
        for (int i=0; i<max; i++) {
            if (bits.getBit(i)) {
                JLabel render = new JLabel();
                render.setIcon(def.getIcon(i));
                if (full) {
                    render.setText(def.getValue(i));
                    render.setToolTipText(null);
                } else {
                    render.setText(null);
                    render.setToolTipText(def.getValue(i));
                }
                add(render);
            }
        }
    }
}
