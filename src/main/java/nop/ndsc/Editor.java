package nop.ndsc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.text.MaskFormatter;

import nop.Log;
import nop.gui.CellLayout;
import nop.gui.Lang;
import nop.gui.LayoutSaver;
import nop.gui.RowLayout;
import nop.gui.TranslatingDialog;
import nop.ndsc.editor.EditorListener;
import nop.ndsc.editor.LinkEditButton;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldLink;

/** Oberklasse für Editoren. Jedes Feld kann anwendungsspezifisch angepasst
 * werden.
 */
public abstract class Editor <T extends Record> 
  extends TranslatingDialog implements FieldFlags
{
  private Table<T> table;
  protected JPanel pane;
  private ArrayList<FieldBase> fields;
  protected T currentRec;
  private Action action;
  private boolean closeStatus;
  protected JButton okButton, cancelButton, upButton, downButton;
  private LayoutSaver layout;
  /**
   * Cached pane children for getLabel, filled on first use.
   */
  private Component[] components; 
  private EditorListener<T> editListener;
  private static Editor currentEditor; // zuletzt erzeugter Editor, für
                                       // Komponenten, die ihn beim Aufbau benötigen

  public Editor(Table tab)
  {
    super(tab.getLister());
    table = tab;
    // Feldereditoren verknüpfen
    fields = new ArrayList<FieldBase>();
    // One failing field ends the loop, so the fields after it are neither linked nor editable. The
    // error is only logged and construction goes on.
    try
    {
      for (FieldBase field: table.getHeader().getFields())
      {
        if (field.getFlag(SHOW))
        {
          field.linkTo(this);
          fields.add(field);
        }
      }
    }
    catch (Exception ex) { Log.fileLog("linking field to editor for "+
      table.getViewName(), ex); }
    
    JPanel frame = new JPanel(new BorderLayout());
    setContentPane(frame);
    frame.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    pane = new JPanel(new CellLayout());
    // Set before define(), so components built there, such as FilterButton, reach this editor
    // through getCurrentEditor.
    currentEditor = this;
    define(frame, pane);
    pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    frame.add(pane, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new java.awt.FlowLayout());
    buttons.add(okButton = new JButton(
      Lang.translate("ndsc", "Editor.buttonSave", "Speichern")));
    buttons.add(cancelButton = new JButton(
      Lang.translate("ndsc", "Editor.buttonCancel", "Abbruch")));
    buttons.add(upButton = new JButton(
      Lang.translate("ndsc", "Editor.buttonLast", "zurück")));
    buttons.add(downButton = new JButton(
      Lang.translate("ndsc", "Editor.buttonNext", "weiter")));
    frame.add(buttons, BorderLayout.SOUTH);
    // Listeners einrichten
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae) { actionCancel(); }
    });
    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae) { actionSave(0); }
    });
    upButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae) { actionSave(-1); }
    });
    downButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae) { actionSave(1); }
    });
    getRootPane().registerKeyboardAction(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae) { actionCancel(); }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
      JComponent.WHEN_IN_FOCUSED_WINDOW);
    // Left null so getLabel reads the pane only on first use, after define() has added all
    // components.
    components = null;
    pack();
    // Hiding instead of disposing keeps the dialog for reuse by edit(). The listener below turns
    // closing into a cancel.
    setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    // Schließen des Fensters bricht die Bearbeitung ab
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent we) { actionCancel(); }
    });
    // Registered last, once the dialog is fully built.
    table.setEditor(this);
  }
  
  /** Methode in der der Dialog erstellt wird.
   *  
   *  Diese Methode wird nur einmal aufgerufen wenn der Dialog erstmalig
   *  erzeugt wird.
   * 
   * @param frame  Frame für den Dialog (Border Layout) zum Anlegen anderer
   *   Controls
   * @param pane  Panel mit CellLayout, in dem die Komponenten angeordnet
   *   werden.
   */
  public abstract void define(JPanel frame, JPanel pane);

  /** Beschriftung und Eingabefeld in einer Zeile anlegen.
   * 
   * @param term Term für Übersetzung
   * @param label  Text zum Label, wenn keine Übersetzung gefunden.
   * @param control Komponente zur Eingabe.
   */
  protected final void line(String term, String label, JComponent control)
  {
    line(new JLabel(translate(term, label)), control);
  }

  /** Beschriftung und Eingabefeld in einer Zeile anlegen.
   * 
   * @param label Label
   * @param control Control
   */
  protected final void line(String label, JComponent control)
  {
    line(new JLabel(label), control);
  }
  
  /** Beschriftung und Eingabefeld in einer Zeile anlegen.
   * 
   *  Wenn das Control eine Checkbox ist, bleibt die Labelspalte leer und
   *  die Checkbox erhält den Labeltext.
   * 
   * @param label  Label
   * @param control Control
   */
  protected final void line(JComponent label, JComponent control)
  {
    // Each row is a label cell followed by a control cell. A checkbox takes the label text itself
    // and leaves an empty label cell, so label must be a JLabel here.
    if (control instanceof JCheckBox)
    {
      pane.add(new JLabel());
      pane.add(control);
      ((JCheckBox)control).setText(((JLabel)label).getText());
    }
    else
    {
      pane.add(label);
      pane.add(control);
    }
  }
  
  /** Beschriftung und Eingabefeld in einer Zeile anlegen.
   * 
   * @param term  Term für Übersetzung
   * @param label  Text zum Label (in de)
   * @param control Control
   * @param button Button rechts neben dem Control
   */
  protected final void line(String term, String label,
    JComponent control, AbstractButton button)
  {
    line(translate(term, label), control, button);
  }
  
  /** Beschriftung und Eingabefeld in einer Zeile anlegen.
   * 
   * @param label  Label
   * @param control Control
   * @param button Button rechts neben dem Control
   */
  protected final void line(String label,
    JComponent control, AbstractButton button)
  {
    // The control fills the centre, and the button sits on the right with a 5 px gap.
    JPanel row = new JPanel(new BorderLayout(5, 0));
    row.add(control);
    row.add(button, BorderLayout.EAST);
    line(label, row);
  }

  /** Beschriftung und Eingabefeld in einer Zeile anlegen.
   * 
   * @param term  Term für Übersetzung
   * @param label  Text zum Label (in de)
   * @param controls Zu einer Zeile zusammenzufassende Komponenten 
   */
  protected final void line(String term, String label, Object[] controls)  
  {
    line(translate(term, label), controls);
  }
  
  /** Beschriftung und Eingabefeld in einer Zeile anlegen.
   * 
   * @param label  Label
   * @param controls Zu einer Zeile zusammenzufassende Komponenten
   */
  protected final void line(String label, Object... controls)
  {
    line(label, buildRowComponents(controls, new RowLayout()));
  }

  /** Beschriftung und Eingabefeld in einer Zeile anlegen.
   * 
   * @param term  Term für Übersetzung
   * @param label  Text zum Label (in de)
   * @param controls Zu einer Zeile zusammenzufassende Komponenten 
   */
  protected final void tabLine(String term, String label, Object... controls)  
  {
    tabLine(translate(term, label), controls);
  }
  
  /** Beschriftung und Eingabefeld in einer Zeile anlegen.
   * 
   * @param label  Label
   * @param controls Zu einer Zeile zusammenzufassende Komponenten
   */
  protected final void tabLine(String label, Object... controls)
  {
    line(label, buildRowComponents(controls, new RowLayout(true)));
  }

  /** Beschriftung und Eingabefeld in einer Zeile anlegen.
   * 
   * @param label Label
   * @param controls  Zu einer Zeile zusammenzufassende Komponenten
   */
  protected final void line(JComponent label, Object... controls)
  {
    line(label, buildRowComponents(controls, new RowLayout()));
  }
  
  /** Beschriftung und Eingabefeld in einer Zeile anlegen.
   * 
   * @param label Label
   * @param controls  Zu einer Zeile zusammenzufassende Komponenten
   */
  protected final void tabLine(JComponent label, Object... controls)
  {
    line(label, buildRowComponents(controls, new RowLayout(true)));
  }
  
  /**
   * Strings become plain labels, and any other entry must be a JComponent or the cast fails. These
   * labels lie inside the row panel, so getLabel never finds them.
   */
  private JPanel buildRowComponents(Object[] controls, RowLayout layout)
  {
    JPanel fp = new JPanel(layout);
    for (Object control : controls)
    {
      if (control instanceof String)
        fp.add(new JLabel((String)control));
      else
        fp.add((JComponent)control);
    }
    return fp;
  }
  
  /** Blendet das Dialogfenster ein/aus. */
  @Override
  public final void setVisible(boolean value)
  {
    // Created once, on first show, and keyed by the table's view name.
    if (value && layout == null)
    {
      layout = new LayoutSaver("Layout/Editor/"+table.getViewName(), this);
    }
    super.setVisible(value);
  }

  /** Stellt einen Datensatz dar.
   * 
   *  Wird der Dialog bereits angezeigt, wird er nur in den Vordergrund
   *  geholt.
   *
   * @param rec  Anzuzeigender Datensatz
   * @param act Aktion für den Datensatz.
   * @return true wenn Editor angezeigt wird.
   */
  public final boolean edit(T rec, Action act)
  {
    currentRec = rec;
    action = act;
    // The up and down buttons only appear in mass processing mode, and only for EDIT and SHOW.
    boolean showUpDown = table.getLister().getPanel().getMassProcessingMode() > 0;
    // New records (CREATE, MULTI) have nothing stored to load. COPY loads the source record so its
    // values fill the dialog.
    if (action != Action.CREATE && action != Action.MULTI)
    {
      rec.loadDelayed();
    }
    if (initDialog())
    {  
      okButton.setVisible(true);
      upButton.setVisible(false);
      downButton.setVisible(false);
      switch (action)
      {
      case EDIT:
        setTitle(Lang.translate("ndsc", "Editor.modeEdit", "Eintrag bearbeiten"));
        okButton.setText(Lang.translate("ndsc", "Editor.buttonSave", "Speichern"));
        upButton.setVisible(showUpDown);
        downButton.setVisible(showUpDown);
        break;
      // initDialog has already filled the dialog from the source record. Only now is currentRec
      // swapped for a new record, so saving creates a new entry with the copied values. Falls
      // through into the create settings.
      case COPY:
        currentRec = table.getView().create();
      case MULTI:
      case CREATE:
        setTitle(
          Lang.translate("ndsc", "Editor.modeEdit", "Eintrag bearbeiten"));
        okButton.setText(
          Lang.translate("ndsc", "Editor.buttonAdd", "Anlegen"));
        break;
      case DELETE:
        setTitle(
          Lang.translate("ndsc", "Editor.modeDelete", "Eintrag löschen"));
        okButton.setText(
          Lang.translate("ndsc", "Editor.buttonDelete", "Löschen"));
        break;
      case SHOW:
        setTitle(Lang.translate("ndsc", "Editor.modeShow", "Eintrag ansehen"));
        okButton.setVisible(false);
        upButton.setVisible(showUpDown);
        downButton.setVisible(showUpDown);
        break;
      }
      getRootPane().setDefaultButton(okButton);
      // Focus auf erstes Element
      for (int i=0; i<pane.getComponentCount(); i++)
      {
        Component comp = pane.getComponent(i);
        // This is an exact class test, so subclasses of JLabel can still take the focus. Focus is
        // requested before the dialog is shown.
        if (comp.isFocusable() && comp.isEnabled() &&
            !comp.getClass().equals(JLabel.class))
        {
          comp.requestFocus();
          break;
        }
      }
      setVisible(true);
      return true;
    }
    else
      return false;
  }
  
  /** Ist der Dialog mit OK bestätigt worden?
   * @return OK-Status des Dialogs nach dem Verbergen. */
  public boolean isSaved()
  {
    return closeStatus;
  }
  
  /** Setzt einen EditorListener, der Bestätigung und Abbruch
   * des Editors überwacht. Dieser Editorlistener wird zurückgesetzt,
   * wenn ein Satz gespeichert oder der Editor abgebrochen wurde.
   * @param listener Listener für Abbruch/OK-Buttons.
   */
  public void setEditListener(EditorListener<T> listener)
  {
    editListener = listener;
  }
  
  /** Prüft, ob ein EditorListener gesetzt ist.
   * @return true wenn der EditorListener vorhanden.
   */
  public boolean hasEditListener()
  {
    return editListener != null;
  }
  
  private void actionCancel()
  {
    // A record with id 0 was never stored, so there is no lock to release.
    if (currentRec.id != 0)
      currentRec.unlock();
    closeStatus = false;
    setVisible(false);
    // The listener is notified once and then dropped, so a new one must be set for the next edit.
    if (editListener != null)
    {
      editListener.actionCancel();
      editListener = null;
    }
  }
  
  /** Speichert den Satz und setzt den Editor mit gesperrtem Satz in den
   * Editierzustand. Nur beim Anlegen oder Bearbeiten möglich.
   *   
   * @return true wenn erfolgreich.
   */
  protected boolean switchToEdit()
  {
    if (action == Action.CREATE || action == Action.EDIT)
    {
      if (retrieveData())
      {
        currentRec.update(); // unbedingt speichern bevor Sperre gesetzt wird!
        // force to reload the current record from the database
        currentRec = table.getAccessView().find("id", currentRec.id); 
        currentRec.lock();
        // From now on, saves update the stored record instead of creating another.
        action = Action.EDIT;
        return true;
      }
    }
    return false;
  }
  
  /** Fuehrt in den Lesezustand ohne Bearbeitung zurueck.
   * 
   * Im Anzeige- oder Löschmodus erfolgt keine Aktion.
   * @return true wenn Editier-Mode beendet wurde.
   */
  protected boolean switchToReadOnly()
  {
    if (action == Action.SHOW || action == Action.DELETE) 
      return false;
    // Only releases a lock that this record holds.
    if (currentRec.isLocked())
      currentRec.unlock();
    action = Action.SHOW;
    return true;
  }

  /** Aktion beim Bestätigen mit OK bzw. Blättern.
   * 
   * Wenn im Editmodus wird der Satz gespeichert oder ein Fehlerdialog
   * angezeigt, im Löschmodus wird der Satz gelöscht.
   *   
   * @param next 0: verstecken, -1: Rückwärts, +1: Vorwärts
   */
  private void actionSave(int next)
  {
    // Set before validation, so it stays true when retrieveData fails and the dialog remains open.
    closeStatus = true;
    boolean ok = true;
    // Delete and show take no data from the dialog.
    if (action != Action.DELETE && action != Action.SHOW)
    {
      ok = retrieveData();
    }
    if (ok)
    {
      if (action == Action.DELETE)
      {
        currentRec.delete();
        afterDelete(currentRec);
      }
      else if (action != Action.SHOW)
      {
        currentRec.update();
        if (editListener != null)
        {
          editListener.actionOk(currentRec);
          editListener = null;
        }
      }
      // Must come before the edit() calls below, because initDialog refuses to open while the
      // dialog is visible.
      setVisible(false);
      if (action == Action.MULTI)
      {
        // only fields that are marked should be copied,
        // all other values stay empty
        T rec = table.getView().create();
        FieldBase field = null;
        try
        {
          // An exception stops copying at that field, and later static fields stay empty.
          for (FieldBase field1: fields)
          {
            field = field1;
            if (field.getFlag(EDIT) && 
                field.getFlag(STATIC))
              field.transferValue(this, rec); 
          }
        }
        catch (Exception ex) { Log.fileLog("retrieving values", ex); }
        edit(rec, Action.MULTI);
      }
      else if (next == 0)
      {
        currentRec = null;
      }
      else // next from table
      {
        T rec = (T)currentRec.getEditorView().skip(next);
        // When skip yields null, no further record is opened and the editor stays hidden.
        if (rec != null)
          edit(rec, action);
      }
    }
  }

  /** Initialisiert den Dialog.
   *  
   *  Wenn der Dialog bereits angezeigt wird erfolgt keine Aktion und es
   *  wird false zurückgegeben
   */
  private boolean initDialog()
  {
    // A second edit while the dialog is open only raises it and beeps, and the caller gets false.
    if (isVisible())
    {
      toFront();
      Toolkit.getDefaultToolkit().beep();
      return false;
    }
    updateDialog();
    // Runs after the fields are filled, so overrides can adjust the displayed values.
    startEdit(currentRec);
    return true;
  }

  /** Übernimmt die Daten aus dem Dialog in den Datensatzpuffer (currentRec)
   *  und validiert den Eintrag.
   *   
   *  Wenn nicht valide erfolgt eine Fehlermeldung und das fehlerhafte
   *  Feld wird angewählt.
   *  
   *  @return true wenn Daten OK.
   */
  public final boolean retrieveData()
  {
    String errField = null;
    
    // Daten in currentRec übernehmen
    errField = updateRecord();
    FieldBase field = null;
    if (errField == null)
    {
      // validierung, null --> ok
      errField = validateEdit(currentRec);
      if (errField != null)
        try
        {
          field =table.getHeader().getField(errField);
          errField = field.getViewName();
        }
        catch (Exception e) 
        {
          // An unknown name is shown as returned, and no field gets the focus.
          field = null;
        }
    }
    if (errField != null)
    {
      Toolkit.getDefaultToolkit().beep();
      JOptionPane.showMessageDialog(this, 
          Lang.translate("ndsc", "Editor.invalidContent", 
             "Ungültiger Inhalt: ${1}", errField), 
          Lang.translate("ndsc", "Editor.inputError", 
             "Fehler in Eingabedaten"), 
          JOptionPane.ERROR_MESSAGE);
      if (field != null)
        try 
        { 
          ((JComponent)field.getEditField(this)).requestFocus(); 
        }
        catch (Exception ex) { Log.fileLog("setting focus to error field", ex); }
    }
    else
    {
      // Runs only when transfer and validation have both passed.
      endEdit(currentRec);
    }
    return errField == null;
  }
  
  /** Liefert die grundlegenden Layout-Parameter für ein Feld.
   * 
   * @param x Spalte
   * @param y Zeile
   * @return Layout-Parameter
   */
  protected final GridBagConstraints at(int x, int y)
  {
    // A single cell with no stretch weight, filled horizontally, with a 2 px inset on every side.
    return new GridBagConstraints(x, y, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
      GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0);
  }
  
  /** Liefert die grundlegenden Layout-Parameter für ein Feld mit mehreren 
   * Spalten.
   * 
   * @param x Spalte
   * @param y Zeile
   * @param w Anzahl Spalten
   * @param h Anzahl Zeilen
   * @param grow true wenn auch vertikal gestreckt werden soll
   * @return Layout-Parameter
   */
  protected final GridBagConstraints over(int x, int y, int w, int h, boolean grow)
  {
    // Spans w by h cells and takes spare width. With grow it also takes spare height.
    return new GridBagConstraints(x, y, w, h, 1, grow ? 1 : 0,
      GridBagConstraints.NORTHWEST, grow ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL,
      new Insets(2, 2, 2, 2), 0, 0);
  }
  
  /** Liefert den aktuellen Datensatz.
   * @return Aktueller Datensatz.
   */
  public final T getRecord()
  {
    return currentRec;
  }
  
  /** Liefert das Feldobjekt für das Editorfeld
   *  @param name Name des Editorfeldes
   *  @return Feld oder null wenn nicht gefunden.
   */
  public FieldBase getField(String name)
  {
    // Only fields shown in this editor are searched, so hidden fields give null.
    for (FieldBase field: fields)
    {
      if (field.getName().equals(name))
        return field;
    }
    return null;
  }
  
  /** Füllt den Record mit den Werten aus dem Dialog.
   *   
   * @return null wenn fehlerfrei, sonst Viewname des
   *  fehlerhaften Feldes. 
   */
  public final String updateRecord()
  {
    String errField = null;
    for (FieldBase field: fields)
    {
      try
      {
        // Fields without EDIT are skipped. A field passes when its transfer returns true or it is
        // not REQUIRED. A REQUIRED field whose transfer returns false, or any field that throws,
        // is reported. The first error ends the loop, and fields before it are already written
        // into currentRec.
        if (!field.getFlag(EDIT) ||
            field.transferValue(this, currentRec) ||
            !field.getFlag(REQUIRED))
          continue;
        errField = field.getViewName();
        break;
      }
      catch (Exception ex) { errField = field.getViewName(); }
    }
    return errField;
  }

  /** Füllt den Record mit den Daten für das betreffende Feld.
   * 
   * @param name Tag des Feldes im Editorfenster.
   * @return true wenn Datensatz geändert.
   */
  public final boolean updateRecord(String name)
  {
    FieldBase field = getField(name);
    if (field != null)
    {
      try { return field.transferValue(this, currentRec); }
      catch (Exception ex)
      {
        Log.fileLog("updating record in Editor with "+name, ex);
        return false;
      }
    }
    return false;
  }

  /** Überträgt Daten aus dem aktuellen Datensatz in die Gui. */
  protected final void updateDialog()
  {
    FieldBase field = null;
    try
    {
      // An exception stops the loop. Later fields keep their previous display, and the failing
      // field is logged.
      for (FieldBase field1: fields)
      {
        field = field1;
        if (field.getFlag(SHOW))
          field.transferValue(currentRec, this);
      }
    }
    catch (Exception ex) { Log.fileLog("filling in data for "+field, ex); }
  }
  
  /** Überträgt ein Feld aus dem aktuellen Datensatz in die Gui.
   * 
   * @param name Name des Feldes
   * @return true wenn übertragen.
   */
  public final boolean updateDialog(String name)
  {
    FieldBase field = getField(name);
    if (field != null)
    {
      try
      {
        field.transferValue(currentRec, this);
        return true;
      }
      catch (Exception ex)
      {
        Log.fileLog("updating Editor to record with "+name, ex);
        return false;
      }
    }
    return false;
  }
  
  /** Aktualisiert die Auswahlliste eines verknüpften Feldes.
   * 
   * @param name Name des Feldes
   * @return true wenn aktualisiert.
   */
  public final boolean updateComboBox(String name)
  {
    FieldBase field = getField(name);
    if (field != null && field instanceof FieldLink)
    {
      try
      {
        ((FieldLink)field).updateComboBox(currentRec, this);
        return true;
      }
      catch (Exception ex)
      {
        Log.fileLog("updating Combobox "+name, ex);
        return false;
      }
    }
    return false;
  }
  
  /** Wird aufgerufen, bevor der Dialog angezeigt wird.
   * 
   * @param record  Anzuzeigender Datensatz
   */
  public void startEdit(T record)
  {
  }

  /** Validiert die Dialogdaten.
   * 
   *  @param record  Bearbeiteter Datensatz
   *  @return null wenn gültig, sonst Name des fehlerhaften Feldes.
   */
  public String validateEdit(T record)
  {
    return null;
  }
  
  /** Wird nach erfolgreicher Übernahme und Validierung der Daten aufgerufen.
   * 
   * @param record  Bearbeiteter Datensatz
   */
  public void endEdit(T record)
  {
  }
  
  /** Wird nach dem Löschen eines Satzes aufgerufen. */
  public void afterDelete(T currentRec)
  {
  }
  
  /** Liefert die Aktion unter der der Editor gestartet wurde. */
  public final Action getAction()
  {
    return action;
  }
  
  /** Schaltet eine Kopieraction auf Create-Action um. */
  protected final void endCopy()
  {
    if (action == Action.COPY)
      action = Action.CREATE;
  }
  
  /** Liefert die Tabelle, die bearbeitet wird.
   * 
   * @return Instanz der Tabelle für das View.
   */
  public final Table getTable()
  {
    return table;
  }
  
  /** Füllt ein Feld mit dem angegebenen Wert.
   * 
   * Der Wert wird sowohl im Datensatz als auch im Editbereich gesetzt.
   * @param name Name des Feldes, das angefüllt werden soll
   * @param value Wert, der eingefügt werden soll.
   * @return true wenn Feld gesetzt, false bei Fehler.
   */
  public boolean setValue(String name, Object value)
  {
    FieldBase field = getField(name);
    if (field != null)
    {
      try 
      {
        // The record is set first and the dialog is then refreshed from it, so both hold the same
        // value.
        field.setValue(currentRec, value); 
        field.transferValue(currentRec, this);
        return true;
      }
      catch (Exception ex)
      {
        Log.fileLog("updating Editor and record for "+name, ex);
        return false;
      }
    }
    return false;
  }
  
  /** Wird beim Auswählen des Wertes in einer Box aufgerufen.
   * 
   * Durch Auswählen in Boxen können abhängige Listen gefüllt werden.
   * 
   * @param field Name des Feldes, das geändert wurde
   * @param control Container im Editwindow zur Auswahl
   * @param rec Datensatz für den die Änderung gültig ist (Buffer)
   */
  public void selectionChanged(String field, JComponent control, T rec)
  {
  }
  
  /** Liefert das Labelobjekt für ein Editfenster.
   * 
   * @param control Control für das das Label gesucht wird
   * @return Label das sich in der gleichen Zeile befindet.
   */
  protected JLabel getLabel(JComponent control)
  {
    // Cached on the first call, so components added to the pane afterwards are not found.
    if (components == null)
      components = pane.getComponents();
    int i = 0;
    while (i < components.length && !components[i].equals(control))
      i++;
    // A control inside a row panel, as built by the line variants with a button or several
    // controls, is found through its direct parent. Deeper nesting is not searched.
    if (i >= components.length && control.getParent() instanceof JPanel)
    {
      // search table row where component might be nested
      JComponent parent = (JComponent)control.getParent();
      i = 0;
      while (i < components.length && !components[i].equals(parent))
        i++;
    }
    // Walks back to the nearest preceding label in pane order, which is the empty label for a
    // checkbox line. Gives null for the first component or for a control not found.
    if (i < components.length)
      while (i > 0)
      {
        i--;
        if (components[i] instanceof JLabel)
          return (JLabel)components[i]; 
      }
    return null;
  }
  
  /** Sichtbarkeit eines Controls und seines Labels einstellen.
   * 
   * Funktioniert nur im Sinne einer zeilenweisen Struktur
   * @param control Control, das sichtbar bzw. unsichtbar geschaltet werden soll.
   * @param visible true wenn sichtbar.
   */
  protected void setVisibleWithLabel(JComponent control, boolean visible)
  {
    control.setVisible(visible);
    JComponent label = getLabel(control);
    if (label != null)
      label.setVisible(visible);
  }
  
  /** Liefert den zuletzt erzeugten Editor.
   * 
   * @return zuletzt erzeugter Editor.
   */
  public static Editor getCurrentEditor()
  {
    return currentEditor;
  }
  
  /** Liefert einen Button zur Bearbeitung eines verknüpften Feldes.
   * 
   * @param field Name des Feldes.
   * @return Button zum Bearbeiten des verknüpften Datensatzes.
   */
  public JButton getLinkEditButton(String field)
  {
    return new LinkEditButton(field, this);
  }

  /** Liefert ein Feld für eine Eingabe, in der eine Eingabemaske verwendet wird.
   * 
   * @param mask Eingabemaske
   * @return Eingabefeld mit Formatter
   */
  public JFormattedTextField getFieldForMask(String mask)
  {
    try
    {
      MaskFormatter fmt = new MaskFormatter(mask);
      JFormattedTextField tf = new JFormattedTextField(fmt);
      // The field is 20% wider than the mask, e.g. a 10-character mask gives 12 columns.
      tf.setColumns((int)(mask.length() * 1.2));
      return tf;
    }
    catch (ParseException e)
    {
      Log.log("creating masked input field", e);
      // A malformed mask yields an unformatted field instead of failing.
      return new JFormattedTextField();
    }
  }

  /** Lädt tooltips aus einer Datei.
   * 
   * Fehlende Einträge werden mit "?" markiert in die Datei aufgenommen.
   * @return true wenn Tooltips geladen
   */
  public boolean loadTooltips()
  {
    File tipsFile = new File(NDSC.getWorkDir(), "tips_"+
      getClass().getSimpleName()+"_de.txt");
    Properties tips = new Properties();
    if (tipsFile.exists())
    {
      try (FileInputStream in = new FileInputStream(tipsFile)) { tips.load(in); }
      catch (IOException ex)
      {
        Log.log("loading tooltip file "+tipsFile, ex);
        // Only a read error returns false. A missing file starts with no tips and the method still
        // returns true.
        return false;
      }
    }
    FieldBase field = null;
    boolean save = false;
    try
    {
      StringBuffer html = new StringBuffer("<html>");
      // Length of the "<html>" prefix. The buffer is cut back to it for each field.
      int resetSize = html.length();
      for (FieldBase field1: fields)
      {
        field = field1;
        if (field.getFlag(SHOW))
        {
          String tooltip = tips.getProperty(field.getName());
          // Entries starting with "?" are placeholders still to be written, and they are not
          // applied.
          if (tooltip != null && !tooltip.startsWith("?"))
          {
            // Wrapping in html lets Swing render markup such as line breaks in the tooltip.
            html.setLength(resetSize);
            html.append(tooltip);
            html.append("</html>");
            JComponent widget = (JComponent)field.getEditField(this);
            widget.setToolTipText(html.toString());
          }
          else if (tooltip == null)
          {
            // add new property
            tips.setProperty(field.getName(), "?"+field.getViewName());
            save = true;
          }
        }
      }
    }
    catch (Exception ex) { Log.fileLog("assigning tooltip for "+field, ex); }
    // The file is written whenever placeholders were added, even if assigning stopped partway. A
    // write error is only logged, and the method still returns true.
    if (save)
    {
      try (java.io.FileOutputStream out = new java.io.FileOutputStream(tipsFile))
      {
        tips.store(out,
          "Tooltips for NDSC edit dialog");
      }
      catch (IOException ex)
      {
        Log.log("saving updated tooltips "+tipsFile, ex);
      }
    }
    return true;
  }
  
  public enum Action
  {
    NONE, EDIT, CREATE, MULTI, DELETE, COPY, SHOW
  }
}
