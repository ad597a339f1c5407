/*
 * Choice list for the renderer setting, whose constants are the positions of the labels Aus,
 * Kosmos and Maperitive.
 */
package nop.osmc.generator.simple;

import nop.ndsc.data.ChoiceDef;

public class IgorRenderer extends ChoiceDef
  {
  public static final int 
    OFF=0, 
    KOSMOS=1, 
    MAPERITIVE=2;
  
  public IgorRenderer ()
    {
    super (new String[]{"Aus", "Kosmos", "Maperitive"});
    }
  }
