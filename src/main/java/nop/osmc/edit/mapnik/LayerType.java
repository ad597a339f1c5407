/*
 * Defines the layer types as a choice list. Each constant is the index of its label in the array
 * passed to super.
 */
package nop.osmc.edit.mapnik;

import nop.ndsc.data.ChoiceDef;

public class LayerType  extends ChoiceDef
{
    /**
     * The order of these values must match the label array. LayerEdit replaces the FOREGROUND and
     * ADDITION labels by index, and LayerFilter and LayerListerHook compare these IDs.
     */
    public final static int POINT=      0; // Typen für Funktionsabfrage
    public final static int POLYGON=    1;
    public final static int LINE=       2;
    public final static int FOREGROUND= 3;
    public final static int ADDITION=   4;
    public final static int TUNNEL=     5;
    public final static int BRIDGE=     6;
    public final static int MARK1=      7;
    public final static int MARK2=      8;
    public final static int MARK_TEXT=  9;

public  LayerType()
{ super(new String[]{"Punkte","Flächen","Linien","Vordergrund Trenner","Zusatzdaten"
                    ,"Tunnels"
                    ,"Brücken","Wandermarkierung 1","Wandermarkierung 2","Markierungstext"});
}
}//class
