/*
 * Link edit button for map rules that tells MapRuleEdit which topology and tag to preset before
 * the inherited edit action runs, and withdraws that request afterward.
 */
package nop.osmc.edit;

import java.awt.event.ActionEvent;

import nop.ndsc.Editor;
import nop.ndsc.editor.LinkEditButton;

public class RuleLinkEditButton extends LinkEditButton
  {
  private long topo;
  private String tag;
  
  public RuleLinkEditButton( String fieldName, Editor callingEditor, long topo, String tag )
    {
    super(fieldName, callingEditor);
    this.topo = topo;
    this.tag = tag;
    }

  /**
   * Changing the topology also re-enables the button.
   */
  public void setType(long topo)
    {
    this.topo = topo;
    setEnabled(true);
    }
  
  public void actionPerformed(ActionEvent e)
    {
    MapRuleEdit.requestType(topo,tag);
    super.actionPerformed(e);
    MapRuleEdit.cancelRequest();
    }
  }
