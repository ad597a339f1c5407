/*
 * Builds the edit form for a Layer record; each widget has the same name as the Layer field it
 * shows. Changing the selection in the type or text combo runs refreshEditor, which turns controls
 * on or off for that type and label mode. startEdit first applies any type preset by requestType,
 * then relabels two obsolete type entries, and then refreshes. endEdit has the layer take its next
 * read order.
 */
package nop.osmc.edit.mapnik;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import nop.gui.FileSelectButton;
import nop.ndsc.Editor;
import nop.ndsc.Table;
import nop.ndsc.editor.ColorSelector;
import nop.osmc.Options;

public class LayerEdit  extends Editor<Layer>
{   private static long  topoRequest= -1; // Vorgabe Typ zum Anlegen
    public JTextField          name;
    public JTextField          comment;
    public JComboBox           type;
    public JCheckBox           hasLevels;
    public JCheckBox           canOverlap;
    public JCheckBox           canInterlap;
    public JCheckBox           darkenLines;
    public JCheckBox           curved;            // gerundet
    public JTextField          styles;
    public JTextField          layers;
    public JComboBox           customize;
    public ColorSelector       textColor;
    public JTextField          textSize;
    public ColorSelector       haloColor;
    public JTextField          haloSize;
    public JCheckBox           above;
    public JTextField          zoomOffset;
    public JTextField          zoomFactor;
    private FileSelectButton   styleSel;
    private FileSelectButton   layerSel;

public LayerEdit(     Table<Layer> tbl)
{   super(tbl);
}//constructor

public void  define(JPanel frame, JPanel pane)
{
    // Reacts only to SELECTED, so the DESELECTED event for the old item does not cause a second
    // refresh.
    ItemListener itemListener = new ItemListener()
    {
       @Override
       public void itemStateChanged(ItemEvent e)
       {  if(e.getStateChange()==ItemEvent.SELECTED) refreshEditor();
       }
    };

    // Übersicht
    line("Name",            name= new JTextField());
    line("Typ",             type= new JComboBox());
    line("Beschreibung",    comment= new JTextField(40));

    line("Kosmos",  new JSeparator());
    tabLine("Text",         new Object[]{customize=new JComboBox(), above= new JCheckBox("Text darüber")});
    tabLine("Textgröße",    new Object[]{textSize= new JTextField(3), "Farbe",  textColor= new ColorSelector()});
    tabLine("Halogröße",    new Object[]{haloSize= new JTextField(3), "Farbe",  haloColor= new ColorSelector()});
    tabLine("Zoom Versatz", new Object[]{zoomOffset= new JTextField(3), "Vergrößern pro Stufe", zoomFactor= new JTextField(3)});

    // Created even when it is not shown, because refreshEditor calls curved.setEnabled on every
    // refresh.
    curved= new JCheckBox("mit Splines runden");
    if(Options.doIgor())line( "Linien",new Object[]{curved});

    customize.addItemListener( itemListener);
    type.addItemListener(      itemListener);
}//define

@Override
public void  startEdit(Layer rec)
{ if(topoRequest > -1 && rec.id == 0)
    { type.setSelectedIndex((int)topoRequest);
      cancelRequest();
    }
  // veraltete Typen in der Auswahl ersetzen, der Typ des Satzes bleibt gewählt
  int selected=type.getSelectedIndex();
  // Requires the combo's model to be a DefaultComboBoxModel, otherwise this cast throws.
  DefaultComboBoxModel model=(DefaultComboBoxModel)type.getModel();
  model.removeElementAt(LayerType.FOREGROUND);
  model.insertElementAt( "<veraltet: Vordergrund Trenner>", LayerType.FOREGROUND);
  model.removeElementAt(LayerType.ADDITION);
  model.insertElementAt( "<veraltet: Zusatzdaten>", LayerType.ADDITION);
  type.setSelectedIndex(selected);
  refreshEditor();
}//startEdit

private void  refreshEditor()
{   boolean external= type.getSelectedIndex() == LayerType.ADDITION; // vom Nutzer nicht wählen
    boolean isLine=    type.getSelectedIndex() == LayerType.LINE;
    customize.setEnabled(!external);
    curved.setEnabled( isLine);
    int custom= customize.getSelectedIndex();
    // Only entry 1 turns on the text, halo and zoom fields. Any other entry, or -1 with nothing
    // selected, turns them off.
    boolean on= custom == 1;       // angelegt
    textSize.setEnabled(on);
    textColor.setEnabled(on);
    haloSize.setEnabled(on);
    haloColor.setEnabled(on);
    zoomOffset.setEnabled(on);
    zoomFactor.setEnabled(on);
    above.setEnabled(on);
}//refreshEditor

@Override
public void  endEdit(Layer layer)
{
    layer.setNextOrder();
}//endEdit

// als Aktion: Anlegen eines bestimmten Typs
public static void  requestType( long topo){ topoRequest= topo; }
public static void  cancelRequest(){ topoRequest= -1; }
}//class
