/*
 * Provides the Swing form for a Conversion, embedding two lists that show its condition rows
 * (tblConvertRule) and action rows (tblConvertAction). setID filters both lists on the record id
 * and passes that id to ConvertRuleEdit and ConvertActionEdit as the parent of new child rows. It
 * runs on startEdit and again before each child is created. The Bedingungen and Aktionen buttons
 * open the child editors on a freshly created row, but only once the record has an id. After a
 * delete the child rows are removed through the same lists, and after each edit the record gets
 * setNextOrder.
 */
package nop.osmc.edit.convert;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nop.ndsc.Editor;
import nop.ndsc.Record;
import nop.ndsc.Table;
import nop.ndsc.View;
import nop.ndsc.lister.ListerPanel;
import nop.osmc.MapComposer;

public final class ConversionEdit extends Editor<Conversion>
{
    public JTextField name;
    public JCheckBox last;
    public JCheckBox forWay;
    public JCheckBox forNode;       
 
    /**
     * These are list panels taken from the child tables' listers; setID refilters their views.
     */
    private ListerPanel conditions;
    private ListerPanel actions;
    
    private JButton conditionButton;
    private JButton actionButton;

    public ConversionEdit(Table<Conversion> tbl)
    {
        super(tbl);
    }    
    
    public void define(JPanel frame, JPanel pane)
    {        
        line("active", "Aktiv für", new Object[] {forWay=new JCheckBox(translate("forWay", "Wege")),  forNode=new JCheckBox(translate("forNode", "Punkte"))});
        line("name", "Name", name=new JTextField(40));

        conditionButton=new JButton(translate("condition", "Bedingungen")); 
        line(conditionButton, conditions=MapComposer.tblConvertRule.getLister().getPanel());
        // Export is turned off and the size is fixed so both child lists fit in the form.
        conditions.setExportEnabled(false);
        conditions.setPreferredSize(new Dimension(200, 120));       

        actionButton=new JButton(translate("actions", "Aktionen")); 
        line(actionButton, actions=MapComposer.tblConvertAction.getLister().getPanel());
        actions.setExportEnabled(false);
        actions.setPreferredSize(new Dimension(200, 120));
        
        line("lastRule", "danach abbrechen", last=new JCheckBox());
        
        conditionButton.addActionListener(new ActionListener()
        { 
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Children link to the parent id, so a record with id 0 or less needs
                // switchToEdit() to succeed first. setID then re-reads the id, which may be new,
                // before the child editor opens.
                if (getRecord().id > 0 || switchToEdit())
                {                    
                    setID(getRecord().id);                       
                    MapComposer.tblConvertRule.getEditor().edit(MapComposer.cr.create(), Editor.Action.CREATE);
                }        
            }
        });
        
        actionButton.addActionListener(new ActionListener()
        { 
            @Override
            public void actionPerformed(ActionEvent e)
            {                
                // Follows the same rule as the condition button: there must be an id before an
                // action row is created and linked.
                if (getRecord().id > 0 || switchToEdit())
                {                    
                    setID(getRecord().id);
                    MapComposer.tblConvertAction.getEditor().edit(MapComposer.ca.create(), Editor.Action.CREATE);
                }
            }
        });  
    }
    
    @Override
    public void startEdit(Conversion rec)
    {
        // Re-points both child lists and the child editors' parent id each time a conversion is
        // opened.
        setID(rec.id);
    }
    
    /**
     * Clears the filters first so only the conversion == id filter remains. setParent stores the
     * id statically, so it becomes the parent of every child created until the next setID.
     */
    private void setID(long id)
    {
        conditions.getView().clearFilter();
        conditions.getView().setFilter("conversion", id);
        ConvertRuleEdit.setParent(id);                 
        
        actions.getView().clearFilter();
        actions.getView().setFilter("conversion", id);
        ConvertActionEdit.setParent(id);        
    }    
    
    @Override
    public void endEdit(Conversion conversion)
    {         
        // Runs on every endEdit; whether an existing order value is kept is decided inside
        // OrderHandler.setNextOrder.
        conversion.setNextOrder();
    }  
    
    @Override
    public void afterDelete(Conversion conversion)
    {
        //Unterelemente löschen
        deleteConversion(conditions.getView(), conversion.id);
        // Uses the child lists' views; deleteConversion sets the filter to this id again before
        // deleting.
        deleteConversion(actions.getView(), conversion.id);
    }
        
    /**
     * Walks the filtered view from goTop, deleting each row and moving on with skip until eof.
     */
    private void deleteConversion(View v, long id)
    {        
        v.setFilter("conversion", id);          
        Record rec = v.goTop();            
        
        while (!v.eof())
        {  
            //Unterelement löschen
            rec.delete(); 
            rec = v.skip();
        }          
    }
}
