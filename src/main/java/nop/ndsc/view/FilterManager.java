/*
 * Keeps named filter definitions for each table as encoded text lines. They are loaded from a
 * per-user file in the work directory when the object is built, and written back only when save()
 * is called. storeCurrent() encodes a view's current filter conditions under a name the user
 * gives, and restore() parses such a line back into condition objects on the view's filter.
 * getFilterStoreMenu() builds popup entries whose actions call restore or remove. The in-memory
 * map is the state these paths share, so stores and deletes are lost unless save() runs
 * afterwards.
 */
package nop.ndsc.view;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import nop.Log;
import nop.gui.MenuAction;
import nop.ndsc.NDSC;
import nop.ndsc.Table;
import nop.ndsc.View;
import nop.ndsc.table.FieldBase;

public class FilterManager
   {
   /**
    * Each stored string begins with the filter name followed by "|", the same text that serves as
    * its key, so save() can write the line back unchanged.
    */
   HashMap<String, HashMap<String, String>> storage = new HashMap<String, HashMap<String, String>>();             // <Tablename, <Filtername, Filterstring>>
   
   public FilterManager()
      {
      String line;
      // Loading prefers the user's own file and falls back to default.flt only when that file is
      // absent. save() always writes the user file, so after the first save the defaults live on
      // as a user copy.
      File file = new File(NDSC.getWorkDir(), System.getProperty("user.name") + ".flt");
      if (!file.exists())
         file = new File(NDSC.getWorkDir(), "default.flt");
      if (file.exists())
         {
         try
            {
            BufferedReader in = new BufferedReader(new FileReader(file));
            // The outer loop reads a table-name line. The inner loop collects that table's filter
            // lines until EOF or a line of at most one character, which matches the blank line
            // save() writes after each table.
            while (null != (line = in.readLine()))
               {
               String tableName = line;
               HashMap<String, String> filters = new HashMap<String, String>();
               while (null != (line = in.readLine()) && line.length() > 1)
                  {
                  int pos = line.indexOf("|");
                  // The key is the text before the first "|", that is the filter name, while the
                  // value keeps the whole line including the name.
                  filters.put(line.substring(0, pos), line);
                  }
               // Filters for tables that NDSC no longer returns are dropped here, so they are also
               // missing from the next save.
               if (NDSC.getTable(tableName) != null)
                  storage.put(tableName, filters);
               else
                  Log.error("Ignoring filters for missing table " + tableName);
               }
            in.close();
            }
         catch (Exception e)
            {
            // Any exception ends loading, but tables read before it stay in storage.
            Log.log("loading filters", e);
            }
         }
      }

   /**
    * Rewrites the whole user file from storage, one block per table: the table name, one line per
    * filter, then a blank line that ends the block for the loader. Map iteration order is
    * unspecified, so block and line order may change between saves.
    */
   public void save()
      {
      File file = new File(NDSC.getWorkDir(), System.getProperty("user.name") + ".flt");
      try
         {
         PrintWriter out = new PrintWriter(new FileWriter(file));
         for (Map.Entry<String, HashMap<String, String>> tableFilters : storage.entrySet())
            {
            out.println(tableFilters.getKey());
            for (String filter : tableFilters.getValue().values())
               out.println(filter);
            out.println();
            }
         out.close();
         }
      catch (IOException e)
         {
         Log.log("saving filters", e);
         }
      }  
   
   public void storeCurrent(View view)
      {
      String name = JOptionPane.showInputDialog(view.getTable().getLister(), "Name für Filter:", "Filter speichern", JOptionPane.PLAIN_MESSAGE);
      // A cancelled dialog returns null, and names shorter than three characters are rejected too,
      // so nothing is stored in either case.
      if (name == null || name.length() < 3)
         return;
      String table = view.getTable().getName();
      ArrayList<Condition> conditions = view.getFilter().getConditions();
      HashMap<String, String> tableStore = storage.get(table);
      if (tableStore == null)
         {
         tableStore = new HashMap<String, String>();
         storage.put(table, tableStore);
         }
      // Example: name "big" with one condition whose info is {"N","Size","2","100"} gives
      // "big|N,Size,2,100". A condition with null info adds an empty segment, so the separator
      // still appears.
      StringBuilder encoded = new StringBuilder(name);
      for (int i = 0; i < conditions.size(); i++)
         {
         encoded.append("|");
         String[] info = conditions.get(i).getInfo();
         if (info != null)
            for (int j = 0; j < info.length; j++)
               {
               encoded.append(info[j]);
               if (j + 1 < info.length)
                  encoded.append(",");
               }
         }
      // Storing under an existing name replaces that filter for the table. Nothing reaches disk
      // until save().
      tableStore.put(name, encoded.toString());
      }

   /**
    * Rebuilds the view's filter from the line stored under the given name for the view's table,
    * and returns without change if that table has no stored filters.
    */
   public void restore(View view, String name)
      {
      String tableName = view.getTable().getName();
      Table table = NDSC.getTable(tableName);
      HashMap<String, String> tableStore = storage.get(tableName);
      if (tableStore == null)
         return;
      String code = tableStore.get(name);
      Filter filter = view.getFilter();
      // Filter updates stay off while conditions are cleared and re-added, and the finally block
      // turns them on again even if parsing throws.
      view.enableFilterUpdate(false);
      try
         {
         filter.clear();
         // After the name, each segment holds the type letter, field name, condition code and
         // value, plus a T/other flag for 'S'. String.split drops trailing empty segments.
         String[] conditionCode = code.split("\\|");
         for (int i = 1; i < conditionCode.length; i++)                     // skip filter name
            {
            if (conditionCode[i].length() == 0)
               continue;                                                   // condition without info (clipboard list)
            String[] parts = conditionCode[i].split(",");
            FieldBase field;
            try
               {
               // A field the header rejects with IllegalArgumentException is treated as missing,
               // so its condition is logged and skipped instead of aborting the restore.
               field = table.getHeader().getField(parts[1]);
               }
            catch (IllegalArgumentException e)
               {
               field = null;                                               // field no longer exists
               }
            // The condition code is parsed before the field check, so it must be numeric even when
            // the field is skipped. 'B' ignores it and only compares the value with "T".
            int condition = Integer.parseInt(parts[2]);
            if (field != null)
               switch (parts[0].charAt(0))                                 // type
                  {
                  case 'N': filter.addCondition(new ConditionNumeric(field, condition, Long.parseLong(parts[3]))); break;
                  case 'F': filter.addCondition(new ConditionBits(field, condition, Long.parseLong(parts[3]))); break;
                  case 'D': filter.addCondition(new ConditionDouble(field, condition, Double.parseDouble(parts[3]))); break;
                  case 'B': filter.addCondition(new ConditionBoolean(field, parts[3].equals("T"))); break;
                  case 'S': filter.addCondition(new ConditionString(field, condition, parts[3] , parts[4].equals("T"))); break;
                  }
            else
               Log.error("Ignoring filter on missing field " + parts[1]);
            }
         }
      finally
         {
         view.enableFilterUpdate(true);
         }
      }
   
   /**
    * Removes the named filter for the view's table from memory only; the delete menu entries are
    * what call it.
    */
   private void remove(View view, String name)
      {
      String tableName = view.getTable().getName();
      HashMap<String, String> tableStore = storage.get(tableName);
      if (tableStore != null)
         tableStore.remove(name);
      }
   
   /**
    * Adds a saved-filters submenu only when the view's table has at least one stored filter, and
    * returns true only in that case. Each name gets a restore item, plus a delete item in a nested
    * submenu placed after a separator. Item order follows HashMap key order.
    */
   public boolean getFilterStoreMenu(View view, JPopupMenu popup)
      {
      String table = view.getTable().getName();
      HashMap<String, String> tableStore = storage.get(table);
      if (tableStore != null && tableStore.size() > 0)
         {
         JMenu subMenu = new JMenu("Gespeicherte Filter");
         popup.add(subMenu);
         JMenu delMenu = new JMenu("Löschen");
         for (String name : tableStore.keySet())
            {
            subMenu.add(new FilterStorageAction(view, name, false).getItem());
            delMenu.add(new FilterStorageAction(view, name, true).getItem());
            }
         subMenu.add(new JSeparator());
         subMenu.add(delMenu);
         return true;
         }
      return false;
      }

   /**
    * Menu item for one stored filter, labelled with its name; the delete flag chooses between
    * removing and restoring it.
    */
   class FilterStorageAction extends MenuAction
      {
      private View view;
      private String name;
      private boolean delete;

      FilterStorageAction(View view, String name, boolean delete)
         {
         super(name);
         this.view = view;
         this.name = name;
         this.delete = delete;
         }         

     public void act()
         {
         // Dispatches through NDSC.getFilterManager() rather than through the enclosing instance.
         if (delete)
            NDSC.getFilterManager().remove(view, name);
         else
            NDSC.getFilterManager().restore(view, name);
         }
      }
   }
