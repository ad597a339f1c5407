/*
 * Maintains a sorted index of a table's records keyed by a string the subclass supplies. It is
 * built lazily on the first getData() call and then kept in step with the table through change
 * notifications. link() must be called first, since building and logging use the linked table.
 * Each change event from the table content updates the TreeMap and is forwarded to this index's
 * own listeners, with the index argument replaced by a flag that says whether the order changed.
 */
package nop.ndsc.view;

import java.util.Collection;
import java.util.TreeMap;

import nop.Log;
import nop.ndsc.Record;
import nop.ndsc.Table;

public abstract class IndexBase<T extends Record> extends AbstractIndex<T> implements DataSink
   {
   public IndexBase(String vName)
      {
      super(vName);
      // A null map means the index is not built yet; onNotify ignores events until getData()
      // builds it.
      data = null;
      }

   public Collection<T> getData()
      {
      if (data == null)
         {
         try
            {
            if (Log.log(4))
               Log.log(4, "Building index " + viewName);
            // Records that share a key collapse to one entry, with the later one replacing the
            // earlier.
            data = new TreeMap<String, T>();
            Collection<T> content = table.getContent().getData();
            if (content.isEmpty())
               getIndexKey(table.getHeader().getProtoType());         // evaluate key once on the prototype record
            for (Record rec : content)
               data.put(getIndexKey(rec), rec);
            }
         catch (Exception ex)
            {
            // After an exception the partly filled map is kept and returned, and it is not rebuilt
            // until an ALL event arrives.
            Log.fileLog("building index " + viewName, ex);
            }
         }
      return data.values();
      }
      
   protected abstract String getIndexKey(Record rec) throws IllegalAccessException;
   
   public void link(Table<T> tab)
      {
      table = tab;
      table.getContent().getNotifier().attach(this);
      }

   /**
    * ADD yields 1, DELETE 0, and EDIT 1 only when the key changed; listeners receive that flag
    * instead of the incoming index. Any other event passes the incoming index through unchanged.
    */
   public void onNotify(int event, Record rec, Record prev, int index)
      {
      if (data == null)
         return;
      switch(event)
         {
         case ADD:
            index = add(rec);
            break;
         case DELETE:
            index = deleteRec(prev);
            break;
         case EDIT:
            index = update(rec, prev);
            break;
         case ALL:
            data = null;                                           // forces rebuild
            getData();
            break;
         }
      getNotifier().notify(event, rec, prev, index);
      }

   private int add(Record rec)
      {
      try
         {
         if (Log.log(4))
            Log.log(4, "Adding record " + rec.id + " to index " + table.getViewName() + "/" + viewName);
         data.put(getIndexKey(rec), rec);
         }
      catch (Exception ex)
         {
         Log.fileLog("adding to index " + viewName, ex);
         }
      return 1;
      }

   private int deleteRec(Record prev)
      {
      try
         {
         if (Log.log(4))
            Log.log(4, "Deleting record " + prev.id + " from index " + table.getViewName() + "/" + viewName);
         // The key comes from prev, the record in the state it was indexed under.
         data.remove(getIndexKey(prev));
         }
      catch (Exception ex)
         {
         Log.fileLog("deleting from index " + viewName, ex);
         }
      return 0;
      }

   private int update(Record rec, Record prev)
      {
      // Example: prev key "A" and new key "B" removes "A", puts the record under "B" and returns
      // 1. Equal keys just replace the value under the same key and return 0.
      int resort = 1;
      try
         {
         if (Log.log(4))
            Log.log(4, "Updating record " + rec.id + " in index " + table.getViewName() + "/" + viewName);
         String prevKey = getIndexKey(prev);
         String nextKey = getIndexKey(rec);
         if (prevKey.equals(nextKey))
            resort = 0;
         if (resort > 0)
            data.remove(prevKey);
         data.put(nextKey, rec);
         }
      catch (Exception ex)
         {
         Log.fileLog("updating index " + viewName, ex);
         }
      return resort;
      }
   }
