/*
 * Info entry in the normal font that lists an internal use of a tag; consolidate always keeps it
 * NORMAL, so any node holding it stays NORMAL as well.
 */
package nop.osmc.wizard.nodes;

import javax.swing.ImageIcon;

/**
   Internal info block.
 **/
public class InternalNode extends TopoNode {

  private static ImageIcon internalIcon = new ImageIcon("osmc_small.png");

  public InternalNode(String name)
  {
    super(name);
    icon = internalIcon;
    useBold = false;
  }

  @Override
  public void consolidate(int mode)
  {
    this.mode = NORMAL;
  }
}
