/*
 * Forward cursor over a list the caller passes in; the list is not copied, so later changes to it
 * show through. next() does no bounds check, so calling it once hasNext() is false throws
 * IndexOutOfBoundsException from ArrayList.get. reset() rewinds to the start for another pass.
 */
package nop.ndsc.view;

import java.util.ArrayList;

import nop.ndsc.Record;

public class RecordIterator<T extends Record>
   {
   private ArrayList<T> entries;
   private int current;
   
   public RecordIterator(ArrayList<T> entries)
      {
      this.entries = entries;
      current = 0;
      }
   
   public boolean hasNext()
      {
      return current < entries.size();
      }
   
   public T next()
      {
      return entries.get(current++);      
      }

   public void reset()
      {
      current = 0;
      }
   
   public int size()
      {
      return entries.size();
      }
   
   public boolean isEmpty()
      {
      return entries.isEmpty();
      }
   
   public String toString()
      {
      if (entries.isEmpty())
         return "Empty RecordIterator";
      // Labels the iterator with the first entry's class name and the entry count.
      return "RecordIterator " + entries.get(0).getClass().getSimpleName() + " (" + entries.size() + ")";
      }
   }
