/*
 * Action node for a conversion-rule match: it takes the conversion's label and id and shows the
 * rule icon.
 */
package nop.osmc.wizard.nodes;

import javax.swing.ImageIcon;

import nop.osmc.edit.convert.ConvertRule;

/**
   Node for a conversion rule.
 **/
public class ConvertNode extends ActionNode {

  private static ImageIcon ruleIcon = new ImageIcon("convert_rule.png");

  public ConvertNode(ConvertRule match)
  {
    super(match.conversion.get());
    id = match.conversion.getID();
    icon = ruleIcon;
  }
}
