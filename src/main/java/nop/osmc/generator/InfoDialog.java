/*
 * Non-modal progress dialog counting processed nodes, ways and relations under indexes 0, 1 and 2.
 * Each count(i) call bumps a counter but refreshes its label only every modulo[i] items, so the
 * shown number can lag the true count by up to modulo[i]-1. While the Pause box is checked, count
 * blocks the calling thread. Hiding the dialog logs the exact totals, and its layout is handed to
 * a LayoutSaver under a fixed key.
 */
package nop.osmc.generator;

import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import nop.Log;
import nop.gui.CellLayout;
import nop.gui.LayoutSaver;

@SuppressWarnings("serial")
public class InfoDialog extends JDialog {

	private int count[];
	private int[] modulo = { 500000, 50000, 1000 };
	private JLabel[] labels = new JLabel[3];
	private JCheckBox pause;
	
	public InfoDialog(Frame owner) {
		super(owner, "Verarbeitung", false);
		
		JPanel frame = new JPanel(); frame.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().add(frame);
		JPanel pane = new JPanel(new CellLayout()); frame.add(pane);
		
		pane.add(new JLabel("Nodes "));
		pane.add(labels[0] = new JLabel("000000000"));
		pane.add(new JLabel("Ways "));
		pane.add(labels[1] = new JLabel("0"));
		pane.add(new JLabel("Relations "));
		pane.add(labels[2] = new JLabel("0"));
		pane.add(new JLabel());
		pane.add(pause = new JCheckBox("Pause"));
		
		// Must come after the labels and checkbox are created, because reset() touches all three.
		count = new int[3];
		reset();
		pack();

		new LayoutSaver("ComposerInfoDialog", this);
	}

	public void reset() {
		for (int i = 0; i < count.length; i++) {
			count[i] = 0;
			labels[i].setText("0");
		}
		pause.setSelected(false);
	}

	public void count(int i) { //nodes, ways, relations
		count[i]++;
		// E.g. the node label shows 500000, 1000000 and so on, the way label every 50000, and the
		// relation label every 1000.
		if (count[i]%modulo[i] == 0) {
			labels[i].setText(Integer.toString(count[i]));
		}
		// Polls once per second. An interrupt is swallowed, and waiting continues until Pause is
		// unchecked.
		while(pause.isSelected()) try { Thread.sleep(1000); } catch(InterruptedException e) {} 
	}

	@Override
	public void setVisible(boolean b) {
		if (!b) Log.log(2, "processed "+count[0]+" nodes, "+count[1]+" ways, "+count[2]+" relations");
		super.setVisible(b);
	}

	
}
