/*
 * Holds the text and background colours of a table row, both normal and selected, and builds the
 * default model of five entries indexed by the colour constants.
 */
package nop.ndsc.lister;

import java.awt.Color;

public class TableColor
{
    public Color back;
    public Color front;
    public Color backSel;
    public Color frontSel;

    /**
     * These values match the positions in getDefaultColorModel, for example RED is 1 and picks the
     * red entry.
     */
    public final static int BLACK = 0;
    public final static int RED = 1;
    public final static int BLUE = 2;
    public final static int GRAY = 3;
    public final static int GREEN = 4;


  /**
   *     Erzeugt neues TableColor Objekt, welches für BackFront, BackFrontSelected
   * Farben übernimmt
   *     */
  public TableColor(Color frontIn, Color backIn, Color frontSelIn, Color backSelIn)
  {
    front = frontIn;
    back = backIn;
    frontSel = frontSelIn;
    backSel = backSelIn;
  }
  
  public TableColor() {
	  front = null;
	  back = null;
	  frontSel = null;
	  backSel = null;
  }
  
  /**
   * Fills only the colours that are still null, so colours set earlier are kept.
   */
  public void setDefaultColors(Color frontIn, Color backIn, Color frontSelIn, Color backSelIn) {
	  if (front==null) {
		  front = frontIn;
	  }
	  if (back==null) {
		  back = backIn;
	  }
	  if (frontSel==null) {
		  frontSel = frontSelIn;
	  }
	  if (backSel==null) {
		  backSel = backSelIn;
	  }
  }

  public static TableColor[] getDefaultColorModel()
  {
    Color gruen = new Color(0,166,0);

    // Entry 0, BLACK, is null, and every entry leaves both backgrounds null. Blue text turns
    // yellow when its row is selected.
    return new TableColor[]{
      null,
      new TableColor(Color.red,   null, Color.red,    null),         //Rot
      new TableColor(Color.blue,  null, Color.yellow, null),         //Blau
      new TableColor(Color.gray,  null, Color.gray,   null),         //Grau
      new TableColor(gruen,       null, gruen,        null)          //Grün
    };
  }


}
