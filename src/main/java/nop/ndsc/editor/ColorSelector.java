/*
 * A button that paints itself in a chosen color with the color's text value on it and opens a
 * shared color dialog when clicked. Each setColor call, whether it comes from the dialog, the
 * caller or disabling, updates the colors and text and informs the one registered listener.
 */
package nop.ndsc.editor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;

import javax.swing.JButton;
import javax.swing.JDialog;

import nop.gui.ColorSelectDialog;
import nop.ndsc.table.FieldColor;

/** 
 * A button that shows the current color
 * and allows opening a selection dialog.
 */
public class ColorSelector extends JButton
implements ActionListener
{
    
    /**
     * Shared by all selectors and created lazily on the first click, owned by that button's
     * window, which must be a JDialog for the cast to succeed.
     */
    private static ColorSelectDialog chooser;

    private Color current;

    private ColorChangeListener listener;

    public ColorSelector() {
        super("          ");
        addActionListener(this);
    }

    /**
     * Draws on a copy of the graphics so the bold font and colors do not leak; a disabled button
     * is plain gray with no text.
     */
    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        if (isEnabled()) {
            g2.setPaint(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.setColor(Color.GRAY);
            g2.drawRect(0, 0, getWidth()-1, getHeight()-1);
            g2.setColor(getForeground());
            g2.setFont(g2.getFont().deriveFont(Font.BOLD));
            
            g2.drawString(getText(), (getWidth() - 50)/2, (getHeight() * 2)/3);
        } else {
            g2.setPaint(Color.GRAY);
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
        g2.dispose();
    }

    public void setColor(Color color) {
        current = color;
        setBackground(color);
        // Picks readable text from the plain mean of red, green and blue: (0, 0, 200) gives 66,
        // which is below 128, so the text is white. The color must not be null.
        int average = (color.getBlue() + color.getGreen() + color.getRed()) / 3; 
        if (average < 128) {
            setForeground(Color.white);
        } else {
            setForeground(Color.BLACK);
        }
        setText("  "+FieldColor.getColorValue(color) + "  ");
        if (listener != null) {  // notify listener of change
            listener.colorChanged(current);
        }
    }
    public Color getColor() {
        return current;
    }

    public void actionPerformed(ActionEvent e) {
        if (chooser == null) {
            chooser = new ColorSelectDialog((JDialog)getRootPane().getParent());
        }
        chooser.setColor(current);
        chooser.setVisible(true);
        setColor(chooser.getColor());
    }

    public void setEnabled(boolean b) {
        super.setEnabled(b);
        if (!b) {
            setColor(Color.WHITE);
        }
    }

    public void setListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    /** A color selector can notify a listener */
    public interface ColorChangeListener extends EventListener {
        void colorChanged(Color color);
    }
}
