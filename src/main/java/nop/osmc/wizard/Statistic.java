package nop.osmc.wizard;

import nop.ndsc.Index;
import nop.ndsc.Record;
import nop.ndsc.data.Choice;
import nop.ndsc.table.FieldChoice;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldLong;
import nop.ndsc.table.FieldString;
import nop.osmc.edit.TopoClass;

/**
 * Ergebnis der Aufbereitung: Wie oft wird ein Tag-Wert-Paar verwendet.
 * <p>
 * Für einen Satz von Daten (OSM-File) wird die Gebrauchshäufigkeit
 * eines Tag-Wert-Paars erfasst.
 */
public class Statistic extends Record {

   //-------------------------------------------------------------
   // Konstanten

   /**
    * Index für die Suchfolge (Typ, Tag, Wert).
    */
   public static final int SEARCH_ORDER = 3;

   //-------------------------------------------------------------

   /**
    * Typ der Verwendung (Punkt, Linie oder Fläche).
    */
   public Choice topo=new Choice(new TopoClass());

   /**
    * Der Tag, dessen Verwendung gezählt wird.
    */
   public String tag;


   /**
    * Der Wert (konstant) oder ein Muster für viele mögliche Werte.
    * Ein Muster für einen Wert ist erkennbar an einer grossen
    * Anzahl Werte, die ein Schema befolgen (z.B. Adressnummer).
    */
   public String value;


   /**
    * Anzahl der Verwendungen.
    */
   public long count;

   //-------------------------------------------------------------

   public void define() throws NoSuchFieldException, IllegalAccessException {
     // All fields are NO_EDIT, so records of this table are only displayed in the mask, never
     // changed there.
     addFieldList(
        //---------- Schlüsseldaten
        new FieldChoice("topo",  "Typ", FieldFlags.NO_EDIT)
      , new FieldString("tag",   "Tag", FieldFlags.NO_EDIT)
      , new FieldString("value", "Wert", FieldFlags.NO_EDIT)
        //---------- Daten
      , new FieldLong("count",   "Anzahl", FieldFlags.NO_EDIT)
        );
     // SEARCH_ORDER is 3 and "Suchfolge" is the third index in this list, so keep that position
     // when adding or reordering indexes.
     addIndexList(
        new Index("Tag","tag"),
        new Index("Häufigkeit",new String[] {"count","tag"}),
           // Auswahl der Suchkriterien nach Prioritäten
        new Index("Suchfolge",new String[] {"topo","tag","value"})
        ); 
  }

   //-------------------------------------------------------------

   /**
    * Beschreibung für die Anzeige.
    */
   public String toString() {
      // Only tag and count appear, so entries differing only in topo or value show the same text.
      return "Usages of "+tag+": "+count;
   } // end toString

   //-------------------------------------------------------------

} // end Statistic
