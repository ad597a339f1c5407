package nop.ndsc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JOptionPane;

import nop.Log;
import nop.NopUtil;
import nop.gui.Lang;
import nop.gui.ProgressDialog;
import nop.ndsc.editor.LinkSelectionData;
import nop.ndsc.lister.Lister;
import nop.ndsc.lister.ListerHook;
import nop.ndsc.lister.TableColor;
import nop.ndsc.lister.TreeEdit;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldLink;
import nop.ndsc.table.Header;
import nop.ndsc.table.ReferenceListener;
import nop.ndsc.view.AbstractIndex;
import nop.ndsc.view.Content;
import nop.ndsc.view.DataStore;
import nop.ndsc.view.IndexBase;
import nop.ndsc.view.Key;

/**
 * the table data of the database. This class is responsible for managing content, indices and views
 * of a table as well as loading and saving it.
 * 
 * <PRE>
 * the content is the first index (position 0) and gives id-based access to the records.
 * further indices are added via addIndexList.
 * </PRE>
 */
@SuppressWarnings("unchecked")
public class Table<T extends Record> {

   // table options

   /** fail if the table file does not exist */
   public static final int FORCE_LOAD = 1;
   /** no saving required */
   public static final int NO_SAVE = 2;
   /** no change possible */
   public static final int READ_ONLY = 4;
   /** defer loading until accessed */
   public static final int ON_DEMAND = 8;

   /** name of table */
   private String name;
   /** name of table to be displayed */
   private String viewName;
   /** path on filesystem */
   private String path;
   /** no write allowed */
   private boolean readOnly;
   /** table was loaded from file system already */
   private boolean loaded;
   /** static or dynamic views of this table */
   private ArrayList<View<T>> viewList;
   /** static or dynamic indices for this table */
   private ArrayList<AbstractIndex<T>> indexList;
   /** table needs saving */
   private boolean changed;
   /** one or more records were deleted */
   private boolean deletions;
   /** table options */
   private long flags;
   /** header */
   private Header<T> head;
   /** stored content object with change notification */
   private Content<T> content;
   /** table lister */
   private Lister<T> lister;
   /** tree edit currently registered for this table */
   private TreeEdit<T> tree;
   /** table editor */
   private Editor<T> editor;
   /** listeners to reference deletions */
   private ArrayList<ReferenceListener> referenceListeners;
   /** default view for lister and editor */
   private View<T> defaultView;
   /** table view for field access */
   private View<T> accessView;
   /** reference to user defined color object */
   private TableColor[] colorModel;
   /** id manager reference */
   private IDManager idm;
   /** locked keys */
   private TreeSet<Key> locks;

   /**
    * create new table with name (+ relocation path). the table can only be used after calling
    * {@link #init(Record)} which handles additonal setup for defining field and index data
    * objects. Usually this is called directly after construction.
    * 
    * @param vName table name on page ui
    * @param tabName internal table name (data filename)
    * @param inFlag set of option flags
    * @param externalPath external relocation path
    */
   public Table(String vName, String tabName, long inFlag, String externalPath) {
      name = tabName;
      viewName = vName; // display instead tabName
      flags = inFlag;
      if (externalPath != null) {
         // The path is built before the "Ext" suffix is added, so the file keeps the plain table
         // name. Example: externalPath "/x/" with tabName "foo" gives path "/x/foo.tbl" and name
         // "fooExt".
         path = externalPath + name + ".tbl";
         name += "Ext";
      } else
         path = NDSC.getWorkDir() + name + ".tbl";
      head = null;
      viewList = new ArrayList<View<T>>();
      indexList = new ArrayList<AbstractIndex<T>>();
      referenceListeners = new ArrayList<ReferenceListener>();
      locks = new TreeSet<Key>();
      lister = null;
      colorModel = null;
      loaded = false;
      changed = false;
      deletions = false;
      accessView = null;
      NDSC.register(this);
   }

   /**
    * create new table with name, instantiate header and load data
    * 
    * @param vName table name on page ui
    * @param tabName internal table name (data filename)
    * @param rec instance of record data to retrieve header infos
    */
   public Table(String vName, String tabName, T rec) throws IOException, NoSuchFieldException, IllegalAccessException {
      this(vName, tabName, rec, 0, null);
   }

   /**
    * create new table with name (external relocation path)
    * 
    * @param vName table name on page ui
    * @param tabName internal table name (data filename)
    * @param rec instance of record data to retrieve header infos
    * @param externalPath external relocation path
    */
   public Table(String vName, String tabName, T rec, String externalPath)
      throws IOException, NoSuchFieldException, IllegalAccessException {
      this(vName, tabName, rec, 0, externalPath);
   }

   /**
    * create new table with name, instantiate header and load data depending on the flags
    * 
    * @param vName table name on page ui
    * @param tabName internal table name (data filename)
    * @param rec instance of record data to retrieve header infos
    * @param inFlag set of option flags
    */
   public Table(String vName, String tabName, T rec, long inFlag)
      throws IOException, NoSuchFieldException, IllegalAccessException {
      this(vName, tabName, rec, inFlag, null);
   }

   /**
    * create new table with name (+relocation path), instantiate header and load data
    * 
    * @param vName table name on page ui
    * @param tabName internal table name (data filename)
    * @param rec instance of record data to retrieve header infos
    * @param inFlag set of option flags
    * @param externalPath external relocation path
    */
   public Table(String vName, String tabName, T rec, long inFlag, String externalPath)
      throws IOException, NoSuchFieldException, IllegalAccessException {
      this(vName, tabName, inFlag, externalPath);
      init(rec);
   }

   /**
    * finish table init after construction by {@link #Table(String, String, long, String)}
    * and define field infos. unless the table is loaded on demand this calls
    * {@link #load(boolean)}.
    * 
    * @param rec table instance
    */
   public void init(T rec) throws IOException, NoSuchFieldException, IllegalAccessException {
      Log.addContext("creating table " + viewName);
      // init may run only once per table; the header doubles as the "already initialised" marker.
      if (head != null)
         throw new IllegalStateException("init: Header already set");
      // The content must be the first index so that position 0 always means id-based access.
      // addIndexList only appends after it.
      content = new Content<T>(this); // create id-based content access and list store
      indexList.add(content); // add content to the head of index list
      head = new Header<T>(rec, this);
      rec.define(); // define fields
      if ((flags & ON_DEMAND) == 0L)
         load(true); // load instance data
      else ProgressDialog.get().increment((int) NDSC.getIDManager(this).count);
      Log.releaseContext();
   }

   /**
    * remove table and its associated data
    */
   public void remove() {
      NDSC.unregister(this);
   }

   /**
    * scan for data file in folder and load data, otherwise create simple table
    * 
    * @param loadData update content from data file
    */
   public void load(boolean loadData) throws IOException {
      // During source generation nothing is read and loaded stays false.
      if (NDSC.compileDir != null)
         return; // Source generation

      Log.fileLog(2, "Loading table " + name);
      ProgressDialog.get().setText(Lang.translate("ndsc", "Table.loading", "Lade Tabelle ${1}", viewName));

      // prepare id manager
      idm = NDSC.getIDManager(this);
      idm.prepareLoad();

      if (loadData) {
         // Records added while loading must not fire content notifications. Notification is
         // switched back on at the end of load.
         enableNotification(false); // disable content listening for now
         String encoding = Charset.defaultCharset().name();
         File file = new File(path);
         if (file.exists()) {
            // readOnly is only reevaluated when the file exists. A missing file leaves the current
            // setting untouched.
            readOnly = (((flags & READ_ONLY) > 0L) || !file.canWrite()) || NDSC.isReadOnly();
            FileInputStream in = new FileInputStream(file);
            byte[] head = new byte[4];
            in.read(head);
            // Any file that does not start with "/NOP" is read as pbf. The local array shadows the
            // header field within this block.
            boolean binary = head[0] != '/' || head[1] != 'N' || head[2] != 'O' || head[3] != 'P';
            in.close();
            if (!binary) {
               String prelude = NopUtil.readFile(new File(path), 1);
               // savePlaintext writes "/NOP/UTF-8", which is longer than 6 characters and switches
               // decoding to UTF-8. A shorter prelude such as a bare "/NOP/" keeps the platform
               // default charset.
               if (prelude != null && prelude.length() > 6) encoding = "UTF-8";
            }
            long startTime = System.currentTimeMillis();
            if (binary) loadPbf(); else loadPlaintext(encoding);
            System.out.println("Table " + name + " loaded in " + (System.currentTimeMillis() - startTime) + " ms");
         } else if ((flags & FORCE_LOAD) > 0L) throw new FileNotFoundException(file.getPath());
      }
      // Records added while loading do not count as changes, so a freshly loaded table is not
      // saved again.
      changed = false;
      // finishLoad runs only after idm.load has seen every stored id, so new ids handed out later
      // cannot collide with loaded ones.
      idm.finishLoad();
      idm.update();
      loaded = true;
      enableNotification(true);
   }

   /**
    * load plain text format table line by line
    * 
    * @param encoding character encoding of the table file
    */
   private void loadPlaintext(String encoding) throws IOException {
      int lineCount = 0;
      BufferedReader in;
      try {
         in = new BufferedReader(new InputStreamReader(new FileInputStream(path), encoding));
      } catch (Exception ex) {
         return;
      }
      String line = in.readLine();
      // The first line is the format header and is never parsed as a record.
      if (line != null && line.startsWith("/NOP/")) {
         // read data record by record, one per line
         while (in.ready()) {
            try {
               // lineCount counts data lines only, so 1 is the first record after the header.
               lineCount++;
               line = in.readLine();
               if (line != null) {
                  T rec = head.load(line); // create and read table instance
                  idm.load(rec.id); // make id counter aware of all ids
                  content.add(rec); // add to content
                  ProgressDialog.get().increment();
               } else break;
            } catch (Exception ex) {
               Log.fileLog("loading table file " + path + "\nLine number " + lineCount, ex);
               // One bad line aborts the whole load. Records read before it remain in the content.
               throw new IOException("Not a NDSC table file: " + path);
            }
         }
         in.close();
      } else throw new IOException("Not a NDSC table file: " + path);
   }

   /**
    * load binary pbf format table from setting save location
    */
   private void loadPbf() throws IOException {
      File file = new File(path);
      T rec = null;
      InputStream in = new FileInputStream(file);
      int count = head.getConnector().startLoad(in); // get record count and header information
      in.close();
      for (int i = 0; i < count; i++) {
         try {
            rec = head.loadPbf(in, i);
            idm.load(rec.id); // make id counter aware of all ids
            content.add(rec);
            ProgressDialog.get().increment();
         } catch (Exception ex) {
            // rec still holds the last record loaded successfully, so the log names the id before
            // the failing one, or "none" if the first record failed.
            Log.fileLog("loading pbf table file " + path + " after record id " + (rec != null ? String.valueOf(rec.id) : "none"), ex);
            throw new IOException("Error loading NDSC pbf table file: " + path);
         }
      }
      head.getConnector().endLoad(); // release reference to table header
   }

   /**
    * enable or disable content update listener while loading
    */
   public void enableNotification(boolean on) {
      content.getNotifier().setEnabled(on);
   }

   /**
    * save table content to file system, optionally keeping a backup of the previous file
    * 
    * @param backups collects backup file list
    * @return false if error occured
    */
   public boolean save(ArrayList<File> backups) {
      // Returns true without writing when there is nothing to save, or when saving is blocked by a
      // read-only state or NO_SAVE.
      if (loaded && changed && !readOnly && !NDSC.isReadOnly() && ((flags & NO_SAVE) == 0L)) {
         try {
            Log.log(2, "Saving table " + name);
            File saveFile = new File(path);
            if (backups != null) {
               File backup = new File(path + ".bak");
               backups.add(backup);
               // A backup is only refreshed when none exists or it is older than one hour (3600000
               // ms = 60 * 60 * 1000). Otherwise the older backup is kept and the table file is
               // simply overwritten. The backup is listed in either case.
               if (!backup.exists() || System.currentTimeMillis() - backup.lastModified() > 3600000L) {
                  // new backup at most every hour
                  backup.delete();
                  saveFile.renameTo(backup);
               }
            }
            // pbf is used only when the header has a connector and plaintext is not forced
            // globally.
            if (head.hasConnector() && !NDSC.allPlaintext) savePbf(saveFile); else savePlaintext(saveFile);
            // PrintWriter never throws IOException and only records errors internally, so a failed
            // plaintext write shows up only here. Even an empty plaintext table holds the
            // "/NOP/UTF-8" header line, more than 5 bytes, so a file under 5 bytes means the write
            // did not happen.
            if (!saveFile.exists() || saveFile.length() < 5) // missing or too short
               throw new IOException("File write failed (disk full/quota?): " + path);
            IDManager idmSave = NDSC.getIDManager(this);
            idmSave.count = size();
            idmSave.update();
            // remove surplus texts
            if (head.hasText && deletions) {
               // The text folder always lives under the work dir and uses the suffixed name, so an
               // external table "foo" cleans "<workdir>/fooExt". Each file name there is read as a
               // record key, and files whose key is no longer in the content are deleted.
               String delPath = NDSC.getWorkDir() +  name;
               File dir = new File(delPath);
               String[] files = dir.list();
               for (String file : files) {
                  Key key = new Key(file);
                  if (!content.contains(key))
                     new File(dir, file).delete();
               }
            }
            // The flags are cleared only after a successful write. On an exception they stay set
            // and false is returned, so a later save writes again.
            changed = false;
            deletions = false;
         } catch (Exception ex) {
            Log.log("saving table file " + name, ex);
            return false;
         }
      }
      return true;
   }

   /**
    * save table content as plain text line by line
    * 
    * @param saveFile table storage file name
    */
   private void savePlaintext(File saveFile)
      throws UnsupportedEncodingException, FileNotFoundException, IllegalAccessException {
      PrintWriter out = new PrintWriter(
         new BufferedWriter(new OutputStreamWriter(new FileOutputStream(saveFile), "UTF-8"), 100000));
      // Saving always uses UTF-8 with this header, which load recognises to pick UTF-8.
      out.println("/NOP/UTF-8");
      for (T record : content.getData()) {
         head.save(record, out);
      }
      out.close();
   }

   /**
    * save table content as pbf binary stream format
    * 
    * @param saveFile table storage file name
    */
   private void savePbf(File saveFile) throws IOException, IllegalAccessException {
      // All records are collected before the file is opened, so an error while collecting happens
      // before the table file is touched.
      head.getConnector().startSave(); // creates dumping list and header info
      for (T record : content.getData()) {
         head.savePbf(record); // append data to tag list
      }
      OutputStream out = new FileOutputStream(saveFile);
      head.getConnector().endSave(out); // does the actual saving
      out.close();
   }

   /**
    * @return name list of all indices
    */
   public String[] getIndexList() {
      // The names are in index position order, with position 0 being the content.
      String[] list = new String[indexList.size()];
      int j = 0;
      for (Iterator<AbstractIndex<T>> i = indexList.iterator(); i.hasNext(); j++) {
         list[j] = i.next().getName();
      }
      return list;
   }

   /**
    * @return number of indices
    */
   public int getIndexCount() {
      return indexList.size();
   }

   /**
    * add indices to this table and link them to it
    * 
    * @param index index to link
    */
   public void addIndexList(IndexBase[] index) {
      for (IndexBase aIndex : index) {
         if (aIndex != null) {
            aIndex.link(this);
            indexList.add(aIndex);
         }
      }
   }

   /**
    * @param idx index position (0 is content itself, starts with 1 for first defined index)
    * @return collected and sorted data by index
    */
   public DataStore<T> getIndex(int idx) {
      if (idx >= indexList.size())
         throw new IllegalArgumentException("No such index: " + idx);
      return indexList.get(idx);
   }

   /**
    * return index where primary list is sorted for a given field name.
    * 
    * @param fieldName name of the field the index is sorted by
    * @return index position or -1 if none found
    */
   public int findIndexFor(String fieldName) {
      // Returns the first match, which may be the content at position 0.
      for (int i = 0; i < indexList.size(); i++)
         if (indexList.get(i).sortedBy().equals(fieldName))
            return i;
      return -1;
   }

   /**
    * @return all contained rows in a content interface
    */
   public Content<T> getContent() {
      // Any content access outside the loading phase triggers a deferred load.
      if (!loaded && !NDSC.loadingPhase) loadOnDemand(true);
      return content;
   }

   /**
    * load table on demand if it is not loaded yet
    * 
    * @param loadData unused, data is always loaded
    */
   public void loadOnDemand(boolean loadData) {
      if (loaded) return;
      NDSC.setWaitCursor(true);
      try {
         // The parameter is ignored and data is always loaded. Load errors are only logged; loaded
         // then stays false, so the next access tries again.
         load(true);
      } catch (IOException e) {
         Log.log("loading on demand " + name, e);
      }
      NDSC.setWaitCursor(false);
   }

   /**
    * @return table header as static table presentation layer
    */
   public Header<T> getHeader() {
      return head;
   }

   /**
    * @return table name for scripting
    */
   public String getName() {
      return name;
   }

   /**
    * @return table name for presentation
    */
   public String getViewName() {
      return viewName;
   }

   /**
    * @return default view for lister and editor. This will always return the same view instance for
    *         lister and editor combo
    */
   public View<T> getView() {
      if (defaultView == null) {
         // The default view sorts by index 1, so at least one index must have been added through
         // addIndexList.
         defaultView = getView(1); // first defined index
         viewList.add(defaultView);
      }
      return defaultView;
   }

   /**
    * @param indexID index for sorting
    * @return specific view instance for given index
    */
   public View<T> getView(int indexID) {
      // Each call creates and registers a new view. Callers release it through releaseView.
      View<T> newView = new View<T>(this, indexID);
      viewList.add(newView);
      return newView;
   }

   /**
    * update a record in the table or add it if it is new. check old record
    * identity before content manipulation
    * 
    * @param rec modified record. other rec with same oid will be replaced. record is always a
    *        complete data set
    * @return ID
    */
   public synchronized long updateRecord(T rec) {
      if (readOnly) throw new IllegalStateException("update: No update on read-only table " + viewName);
      // An id of 0 marks a new record. Any other id must match the original the record was copied
      // from.
      if (rec.id != 0) {
         // previous version of this record
         T prev = (T) rec.getOriginal();
         if (prev == null || prev.id != rec.id)
            throw new IllegalArgumentException(prev == null
               ? "illegal external record modification: No previous version. Readonly?"
               : "illegal external record modification: ID " + rec.id + " expected " + prev.id);
         rec.getKey();
         content.update(rec, prev);
      } else {
         // New records get a fresh id from the id manager before they enter the content.
         rec.id = idm.getID(); // new ID and add to content
         content.add(rec);
      }
      changed = true;
      return rec.id;
   }

   /**
    * delete a record. old version is determined from new one and reference listeners are notified
    * 
    * @param rec record to delete, most recent version before deletion. 
    */
   public synchronized void deleteRecord(T rec) {
      if (readOnly) throw new IllegalStateException("delete: No delete on read-only table " + viewName);
      T prev = (T) rec.getOriginal();
      // Records without an id or without an original are ignored silently, and nothing is marked
      // changed.
      if (rec.id != 0 && prev != null) {
         changed = true;
         deletions = true;
         content.delete(rec, prev);
         // Listeners are told the removed id only after the content has dropped the record.
         for (ReferenceListener referenceListener : referenceListeners)
            referenceListener.targetRemoved(rec.id);
      }
   }

   /**
    * @return queried get lister interface for this table
    */
   public Lister<T> getLister() {
      if (lister == null)
         lister = new Lister<T>(this);
      return lister;
   }

   /**
    * register the editor edit dialog to this specific table
    * 
    * @param editIn editor for editing rows in this table
    */
   public void setEditor(Editor<T> editIn) {
      // An editor can be registered only once per table.
      if (editor == null)
         editor = editIn;
      else
         throw new IllegalStateException("Editor dialog already defined for table " + name);
   }

   /**
    * @return get previously registered editor
    */
   public Editor<T> getEditor() {
      if (hasEditor())
         return editor;
      else
         throw new IllegalStateException("No editor dialog defined for table " + name);
   }

   /**
    * @return true if editor was set
    */
   public boolean hasEditor() {
      return editor != null;
   }

   /**
    * @return record count of this table
    */
   public int size() {
      return content.size();
   }

   /**
    * register color model
    * 
    * @param model coloring model and/or string generation
    */
   public void setColorModel(TableColor[] model) {
      colorModel = model;
   }

   /**
    * @return color model for this table
    */
   public TableColor[] getColorModel() {
      return colorModel;
   }

   /**
    * refresh mirror links from changed table fields
    */
   public void refreshLinks() {
      content.refreshMirrors();
   }

   /**
    * remove a view from internal view list
    */
   public void releaseView(View v) {
      viewList.remove(v);
   }

   /**
    * set hook for lister figuring cell color and content
    */
   public void setListerHook(ListerHook hook) {
      getLister().getPanel().setHook(hook);
   }

   /**
    * set other data source for a link field.
    * 
    * @param fieldName field to set a fresh contributor data set for
    * @param dataSrc other data set used for reading
    */
   public void setLinkDataSource(String fieldName, LinkSelectionData dataSrc) {
      FieldBase field = getHeader().getField(fieldName);
      if (field == null || !(field instanceof FieldLink))
         throw new IllegalArgumentException("setLinkDataSource: invalid field name or type " + fieldName);
      ((FieldLink) field).setDataSource(dataSrc);
   }

   /**
    * @return true if set read only
    */
   public boolean isReadOnly() {
      return readOnly;
   }

   /**
    * access view is the view on index 0 (the content)
    * 
    * @return requested view for this table
    */
   public View<T> getAccessView() {
      if (accessView == null)
         accessView = getView(0);
      return accessView;
   }

   /**
    * add a listener which wants to know what reference has
    * been deleted
    * 
    * @param listen new listener
    */
   public void addReferenceListener(ReferenceListener listen) {
      referenceListeners.add(listen);
   }

   /**
    * @return list of reference listeners to this table
    */
   public ArrayList<ReferenceListener> getReferenceListeners() {
      return referenceListeners;
   }

   /**
    * delete all records from content and reset id generator.
    */
   public synchronized void clear() {
      if (readOnly) throw new IllegalStateException("clear: No delete on read-only table " + viewName);
      // The flag passed here has no effect, so stored data is loaded first and then cleared. This
      // initialises the id manager and leaves changed set so the empty table gets saved.
      if (!loaded) loadOnDemand(false);
      content.clear();
      idm.clear();
      changed = true;
      // Setting deletions makes the next save remove the text files of all records.
      deletions = true;
   }

   /** 
    * this forces a table to read-only mode from outside.
    */
   public void setReadOnly() {
      readOnly = true;
   }

   /**
    * register tree edit so that only one such window can be used in 1 table
    * 
    * @param newTree edit tree to be removed or set
    * @param show if true, register to be the only one open
    * @return false if already registered true if ok
    */
   public boolean registerTreeEdit(TreeEdit<T> newTree, boolean show) {
      if (show) {
         // Only one tree edit may be open per table. Registering the same instance again is
         // accepted.
         if (tree != null && tree != newTree) {
            JOptionPane.showMessageDialog(null, "Es kann nur in einer Baumstruktur gleichzeitig gearbeitet werden.",
               "Mehrfacher Aufruf", JOptionPane.ERROR_MESSAGE);
            return false;
         } else tree = newTree;
      } else if (newTree == tree) tree = null;
      return true;
   }

   /**
    * lock a key and reject further locking requests for it.
    * 
    * @param key key to lock
    * @return true if key could be locked
    */
   @Deprecated
   public synchronized boolean lock(Key key) {
      if (locks.contains(key)) return false;
      locks.add(key);
      return true;
   }

   /**
    * return true if key is locked using lock
    * 
    * @param key key to check
    * @return true if lock for this key exists
    */
   @Deprecated
   public synchronized boolean isLocked(Key key) {
      return locks.contains(key);
   }

   /**
    * remove lock from key
    * 
    * @param key key to unlock
    */
   @Deprecated
   public synchronized void unlock(Key key) {
      locks.remove(key);
   }

   /**
    * release all locks
    */
   @Deprecated
   public synchronized void releaseLocks() {
      locks.clear();
   }

   /**
    * lock a list of keys
    * 
    * @param keys list of keys to lock
    * @return true if no key from list was locked before
    */
   @Deprecated
   public synchronized boolean lock(ArrayList<Key> keys) {
      // Locking is all or nothing: if any key is already locked, none of the keys are added.
      for (Key key : keys)
         if (isLocked(key)) return false;
      locks.addAll(keys);
      return true;
   }

   /**
    * remove a list of keys from lock list
    * 
    * @param keys list of keys to unlock
    */
   @Deprecated
   public synchronized void unlock(ArrayList<Key> keys) {
      locks.removeAll(keys);
   }

   /**
    * @return true if table was changed by set, create or delete
    */
   public boolean isChanged() {
      return this.changed;
   }

   /**
    * @return true when loaded completely
    */
   public boolean isLoaded() {
      return loaded;
   }

   /**
    * load delayed data from content table
    */
   public void loadDelayed() {
      for (Record record : content.getData())
         record.loadDelayed();
      // Marks the table changed so that the delayed data is written on the next save.
      changed = true;
   }

}
