/*
 * Provides the editor form for a ConvertAction, enabling inputs to match the chosen action kind.
 * The combo's selected index is used directly as the ConvertAction.Type constant. refreshLayout
 * runs on every new selection and at startEdit. For rule kinds it retunes the RuleFilter that
 * supplies the rule link's choices (LINE for OUTLINE, POINT otherwise) and clears tag and value.
 * The parent conversion id is static and is set by ConversionEdit through setParent.
 */
package nop.osmc.edit.convert;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nop.ndsc.Editor;
import nop.ndsc.Table;
import nop.osmc.edit.RuleFilter;
import nop.osmc.edit.RuleLinkEditButton;
import nop.osmc.edit.TopoClass;

public final class ConvertActionEdit extends Editor<ConvertAction>
{
    /**
     * Static, one value for all editor instances; startEdit writes it into every record opened,
     * existing ones included.
     */
    private static long parentId;
    
    public JTextField value;
    public JTextField tag;
    public JComboBox action;  
    public JComboBox rule;
    public JCheckBox param;
    private RuleLinkEditButton editButton;
    /**
     * Registered in the constructor as the data source for the rule link; refreshLayout changes it
     * in place and then reloads the combo.
     */
    private RuleFilter ruleFilter=new RuleFilter("map_overlay", TopoClass.LINE, 0);
    
    public ConvertActionEdit(Table<ConvertAction> tbl)
    {
        super(tbl);
        tbl.setLinkDataSource("rule", ruleFilter); 
    }

    public void define(JPanel frame, JPanel pane)
    {
        // Starts at POINT while ruleFilter starts at LINE; refreshLayout sets both to the same
        // type once a rule kind is chosen.
        editButton=new RuleLinkEditButton("rule", this, TopoClass.POINT, "map_overlay");
        
        line("action", "Aktion", action=new JComboBox());   
        line("object", "Objekt", rule=new JComboBox(), editButton);
        line("replacement", "Ersatz", new Object[] {tag=new JTextField(20), " = ", value=new JTextField(20)});  
        line("--", param=new JCheckBox());
        
        action.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                // Reacts only to SELECTED, so deselecting the old item does not trigger a second
                // refresh.
                if (e.getStateChange() == ItemEvent.SELECTED)
                    refreshLayout();
            }
        });          
    }
    
    /*Eingabefelder je nach gewählter Aktion freigeben*/    
    private void refreshLayout()
    {
        // Is -1 when nothing is selected; then the rule combo is disabled, tag and value are
        // enabled, and the checkbox is hidden.
        int sel=action.getSelectedIndex();
        boolean useRule=ConvertAction.Type.hasRule(sel);
        boolean useTag=ConvertAction.Type.hasTag(sel);
        
        rule.setEnabled(useRule);       
        
        tag.setEnabled(!useRule && useTag);
        value.setEnabled(ConvertAction.Type.hasValue(sel));        
        
        if (useRule)
        {  
            if (sel == ConvertAction.Type.OUTLINE)
            {
                ruleFilter.setTag("map_overlay", null);
                ruleFilter.setType(TopoClass.LINE, 0);
                editButton.setType(TopoClass.LINE);
            }
            else if (sel == ConvertAction.Type.MARKER)
            {
                ruleFilter.setTag("map_overlay", null);
                ruleFilter.setType(TopoClass.POINT, 0);
                editButton.setType(TopoClass.POINT);
            }
            else // Type.AREA_MARKER
            {
                // AREA_MARKER drops the map_overlay tag restriction, so any point rule can be
                // chosen.
                ruleFilter.setTag(null, null);
                ruleFilter.setType(TopoClass.POINT, 0);
                editButton.setType(TopoClass.POINT);
            }            
            
            updateComboBox("rule");             
            // Rule kinds use neither tag nor value, so stale text is cleared.
            tag.setText("");
            value.setText("");
        }
        else
            rule.setSelectedIndex(-1);   

        // Looks up the checkbox label by kind: sel 4 gives "auch kurze Wege", while sel 2 gives
        // null and hides the checkbox.
        String special=((ConvertAction.Type) getRecord().action.getDefinition()).params.get(sel);        
        param.setVisible(special != null);
        param.setText(special);
    }     

    @Override
    public void startEdit(ConvertAction rec)
    {        
        // Links the record to the conversion last passed to setParent before enabling its fields.
        rec.conversion.set(parentId);       
        refreshLayout();
    }
    
    public static void setParent(long id)
    {
        parentId=id;
    }
}
