package nop.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import nop.ndsc.data.LDate;

/** Calendar dialog showing one month. When shown it calls {@link #readDate()}
 *  to get the date {@link #select} and displays its month; the arrows change
 *  the month or year. A click on a day sets select to that day, calls
 *  {@link #writeDate()} and closes the dialog.
 */
public abstract class AbstractCalendarDialog extends JDialog {
    /** The selected date: set by readDate, read by writeDate. */
    protected Calendar select;
    private Calendar shown;
    private final JLabel monthLabel = new JLabel("", SwingConstants.CENTER);
    private final JPanel days = new JPanel(new GridLayout(0, 7, 2, 2));

    /** Creates the calendar dialog. */
    public AbstractCalendarDialog(Dialog owner, boolean modal) {
        super(owner, modal);
        JPanel head = new JPanel(new BorderLayout(5, 0));
        JPanel left = new JPanel(new GridLayout(1, 2, 2, 0));
        JPanel right = new JPanel(new GridLayout(1, 2, 2, 0));
        left.add(navButton("<<", Calendar.YEAR, -1));
        left.add(navButton("<", Calendar.MONTH, -1));
        right.add(navButton(">", Calendar.MONTH, 1));
        right.add(navButton(">>", Calendar.YEAR, 1));
        monthLabel.setFont(monthLabel.getFont().deriveFont(Font.BOLD));
        head.add(left, BorderLayout.WEST);
        head.add(monthLabel, BorderLayout.CENTER);
        head.add(right, BorderLayout.EAST);
        JPanel pane = new JPanel(new BorderLayout(5, 5));
        pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pane.add(head, BorderLayout.NORTH);
        pane.add(days, BorderLayout.CENTER);
        setContentPane(pane);
        getRootPane().registerKeyboardAction(e -> setVisible(false),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
    }

    /** Reads the date to show into {@link #select}. */
    protected abstract void readDate();

    /** Writes the date in {@link #select} back to its target. */
    protected abstract void writeDate();

    /** Showing reads the date and displays its month. */
    public void setVisible(boolean show) {
        if (show && !isVisible()) {
            readDate();
            if (select == null) {
                select = Calendar.getInstance();
            }
            shown = (Calendar) select.clone();
            shown.set(Calendar.DAY_OF_MONTH, 1);
            refresh();
            pack();
            setLocationRelativeTo(getOwner());
        }
        super.setVisible(show);
    }

    private JButton navButton(String text, final int field, final int amount) {
        JButton b = new JButton(text);
        b.setMargin(new java.awt.Insets(2, 4, 2, 4));
        b.addActionListener(e -> {
            shown.add(field, amount);
            refresh();
        });
        return b;
    }

    /** Rebuilds the day grid for the month in shown. */
    private void refresh() {
        LDate date = new LDate();
        date.set(shown);
        monthLabel.setText(date.getMonth() + " " + shown.get(Calendar.YEAR));
        days.removeAll();
        // weekday names, Monday first: 1 January 2024 was a Monday
        for (int i = 0; i < 7; i++) {
            date.set(20240101L + i);
            days.add(new JLabel(date.getWeekdayShort(), SwingConstants.CENTER));
        }
        // Monday = 0 ... Sunday = 6
        int offset = (shown.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        for (int i = 0; i < offset; i++) {
            days.add(new JLabel());
        }
        int max = shown.getActualMaximum(Calendar.DAY_OF_MONTH);
        boolean selMonth = select.get(Calendar.YEAR) == shown.get(Calendar.YEAR)
            && select.get(Calendar.MONTH) == shown.get(Calendar.MONTH);
        for (int day = 1; day <= max; day++) {
            final int d = day;
            JButton b = new JButton(Integer.toString(day));
            b.setMargin(new java.awt.Insets(2, 2, 2, 2));
            if (selMonth && select.get(Calendar.DAY_OF_MONTH) == day) {
                b.setFont(b.getFont().deriveFont(Font.BOLD));
                getRootPane().setDefaultButton(b);
            }
            b.addActionListener(e -> choose(d));
            days.add(b);
        }
        days.revalidate();
        days.repaint();
        pack();
    }

    /** Selects day of the shown month, writes it and closes. */
    private void choose(int day) {
        Calendar c = (Calendar) shown.clone();
        c.set(Calendar.DAY_OF_MONTH, day);
        select = c;
        writeDate();
        setVisible(false);
    }
}
