/*
 * Counts how often one tag occurs per topology class and prints it as a fixed-width row: element
 * types, padded tag, "text", then polygon or linear.
 */
package nop.osmc.generator.mapnik;

import java.io.PrintWriter;

import nop.osmc.edit.TopoClass;

public class TagUse {
   private String tag;
   private int[] count;

   public TagUse(String name){
      tag=name;
      count=new int[3];
   }
   /**
    * Seeds the line count, plus the point count when hasNodes is set, so print reports "node,way"
    * or "way".
    */
   public TagUse(String name,boolean hasNodes){
      tag=name;
      count=new int[3];
      count[TopoClass.LINE]=1;
      if( hasNodes)
         count[TopoClass.POINT]=1;
   }
   /**
    * topo indexes the three-slot array directly, so it must be 0, 1 or 2.
    */
   public void count(long topo){
      count[(int)topo]++;
   }

   public void print(PrintWriter out){
      String type=null;
      if( count[TopoClass.POINT]>0){
         if( count[TopoClass.LINE]+count[TopoClass.POLYGON]>0)
            type="node,way";
         else
            type="node";
      }
      else
         type="way";
      printColumn(out, type, 11);
      printColumn(out, tag, 13);
      out.print("text         ");

      // Polygon only when polygons were counted and tag is not a substring of "name".
      if( count[TopoClass.POLYGON]>0 && "name".indexOf(tag)<0)
         type="polygon";
      else
         type="linear";
      out.println(type);
   }

   private void printColumn(PrintWriter out, String type, int col){
      out.print(type);
      int space=col-type.length();
      // The do-while always writes at least one space; "node" in 11 columns gets 7.
      do{
         out.print(" ");
      }
      while( --space>0);
   }

   public String getTag(){
      return tag;
   }
}
