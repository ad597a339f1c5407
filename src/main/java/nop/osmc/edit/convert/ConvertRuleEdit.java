/*
 * Edit form for a ConvertRule with a tag field, a condition choice and a value field on one line.
 * Each rule being edited is linked to the id last passed to setParent. When editing starts, the
 * last two conditions are removed from the choice list. The value field is disabled whenever the
 * chosen condition needs no value.
 */
package nop.osmc.edit.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nop.ndsc.Editor;
import nop.ndsc.Table;

public final class ConvertRuleEdit extends Editor<ConvertRule>
{
	public JTextField tag, value;
	public JComboBox condition;
	
	public ConvertRuleEdit(Table<ConvertRule> tbl)
	{
		super(tbl);
	}

	
	public void define(JPanel frame, JPanel pane)
	{
		line("condition", "Bedingung", new Object[] {tag = new JTextField(15), condition = new JComboBox(), value = new JTextField(30)});
		
		condition.addActionListener(new ActionListener()
		{
			@Override public void actionPerformed(ActionEvent e)
			{
				refreshLayout();
			}
		});
	}


	private void refreshLayout()
	{
		int sel=condition.getSelectedIndex();
		// The combo index is compared directly with MatchRule.Type codes, so the list must keep
		// the order of those codes; for PRESENT and NOT_PRESENT only the tag's presence counts, so
		// the value field is greyed out.
		value.setEnabled(sel!=MatchRule.Type.PRESENT && sel!=MatchRule.Type.NOT_PRESENT);
	}

	
	@Override public void startEdit(ConvertRule rec)
	{
		//evt. Unterscheidung: Tag vs. Zweig
		DefaultComboBoxModel mod=(DefaultComboBoxModel)condition.getModel();
		// With all ten Type entries present, index 9 is removed before 8 so the second index is
		// still valid, leaving EQUAL through NO_PREFIX; the size check keeps later calls from
		// removing anything further.
		if(mod.getSize()==10)
		{
			mod.removeElementAt(9);
			mod.removeElementAt(8);
		}
		
		// parentId is static, so setParent must be called before startEdit to link the rule to the
		// right parent.
		rec.conversion.set(parentId);
		refreshLayout();
	}

	
	private static long parentId;
	
	public static void setParent(long id)
	{
		parentId=id;
	}
	
}
