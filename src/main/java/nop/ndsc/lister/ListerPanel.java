package nop.ndsc.lister;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;

import nop.Exec;
import nop.Log;
import nop.NopUtil;
import nop.gui.MenuAction;
import nop.gui.TranslatingPanel;
import nop.ndsc.ConditionDialog;
import nop.ndsc.Editor;
import nop.ndsc.NDSC;
import nop.ndsc.NDSCMenuAction;
import nop.ndsc.Record;
import nop.ndsc.ReplaceDialog;
import nop.ndsc.Table;
import nop.ndsc.View;
import nop.ndsc.data.CopyReplaceModifier;
import nop.ndsc.data.ReplaceModifier;
import nop.ndsc.export.ListOutput;
import nop.ndsc.export.OutputFormat;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldLong;
import nop.ndsc.table.FieldString;
import nop.ndsc.table.ReferenceListener;
import nop.ndsc.view.Condition;
import nop.ndsc.view.ConditionNumberList;
import nop.ndsc.view.ConditionStringList;

/**
 * The Lister displays a list of all entries of a table.
 * It can be sorted and the entries can be modified as well.
 *
 **/

public class ListerPanel<T extends Record>
	extends	TranslatingPanel
	implements ListSelectionListener
{
	/**
	 * Do not allow mass processing (delete or replace).
	 **/
	public static final int MODIFY_NONE = 0;

	/**
	 * Allow mass processing but only for one entry.
	 **/
	public static final int MODIFY_SINGLE = 1;

	/**
	 * Allow mass processing also for multiple entries.
	 **/
	public static final int MODIFY_MULTI = 2;

	private JDialog parent;
	private JTable table;
	private ViewTableModel<T> model;
	private TableColor[] color;
	private JComboBox sort;
	private JToggleButton reverse;
	private JLabel records;
	private Table<T> data;
	private Condition lastSearch;
	private int lastSearchRow;
	private ListerHook<T> hook;
	private boolean createEnabled;
	private boolean filterEnabled;
	private int massProcessingMode;
	private boolean exportEnabled;
	private boolean copyReplaceEnabled;

	/**
	 * Create a new list panel.
	 * @param dataTable The table to be displayed.
	 * @param parentDlg Parent dialog where this panel is placed.
	 **/

	public ListerPanel(Table<T> dataTable, JDialog parentDlg)
	{
		super(new BorderLayout());
		setLanguageContext("ndsc","Lister");
		parent = parentDlg;
		data = dataTable;
		lastSearch = null;
		lastSearchRow = -1;
		hook = null;
		createEnabled = true;
		filterEnabled = true;
		massProcessingMode = MODIFY_MULTI;
		exportEnabled = true;
		copyReplaceEnabled = false;

		model = new ViewTableModel<T>(dataTable);
		table = new JTable(model, new DefaultTableColumnModel());
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setShowGrid(false);
		table.setCellSelectionEnabled(false);
		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(false);
		table.getSelectionModel().addListSelectionListener(this);

		// The extra height from the config, default 0, is also passed to the renderer so text and
		// rows grow together.
		int larger = NDSC.config.getInt("enlargeText",0);
		table.setRowHeight(table.getRowHeight() + larger);

		color = dataTable.getColorModel();
		if (color == null) {
			color = TableColor.getDefaultColorModel();
		}
		// Slot 0 is always replaced by a fresh TableColor with the table's own colors, whatever
		// the color model supplied for it.
		color[0] = null;
		for(int i=0; i<color.length; i++) {
			if (color[i] == null) {
				color[i] = new TableColor();
			}
			// Default colors are taken from the JTable, so this must run after the table exists
			// and before the renderer receives the array.
			color[i].setDefaultColors(table.getForeground(),
									  table.getBackground(),
									  table.getSelectionForeground(),
									  table.getSelectionBackground());
		}
		model.createColumns(table,new ListerCellRenderer(color,model,larger));

		JScrollPane scroll = new JScrollPane(table,
				 JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				 JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroll.getViewport().setBackground(table.getBackground());
		add(scroll);

		// Sort controls exist only when the table has more than two indexes; otherwise sort,
		// reverse and records stay null and setSortTooltip must not be called.
		if (dataTable.getIndexCount() > 2) {
			JPanel control = new JPanel(new BorderLayout());
			JPanel sortCtrl = new JPanel();
			control.add(sortCtrl,BorderLayout.WEST);
			sortCtrl.add(new JLabel(translate("sort","Sortierung")),BorderLayout.EAST);
			sortCtrl.add(sort = new JComboBox());
			sortCtrl.add(reverse = new JToggleButton(translate("descending","absteigend")));
			control.add(records = new JLabel("Eintr\u00e4ge: 00/0000 "),BorderLayout.EAST);
			model.setRowCountRenderer(records);
			add(control,BorderLayout.SOUTH);
			control.setAlignmentY(Component.TOP_ALIGNMENT);
			sort.setModel(new DefaultComboBoxModel<>(dataTable.getIndexList()));
			// The second index entry is preselected.
			sort.setSelectedIndex(1);
			setSortTooltip();

			// One listener serves both the combo box and the toggle button, so changing either
			// reapplies the selected index with the current direction.
			ActionListener sortAction = new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					model.getView().setIndex(sort.getSelectedIndex(),
						reverse.isSelected());
					setSortTooltip();
				}
			};
			sort.addActionListener(sortAction);
			reverse.addActionListener(sortAction);
		}

		/*
		 * Clicks on the column header are passed to the table model.
		 */

		table.getTableHeader().addMouseListener(new MouseAdapter()
		{
			// Both press and release are forwarded because, depending on the platform, the popup
			// trigger arrives on either event.
			public void mousePressed(MouseEvent me)
			{
				model.mouseHandlerHeader(me);
			}

			public void mouseReleased(MouseEvent me)
			{
				model.mouseHandlerHeader(me);
			}
		});

		/*
		 * A mouse click is mapped to a menu. The menu shows different choices and
		 * pops up at the position of the pointer. Double clicking edits the
		 * selected entry.
		 */

		MouseListener mlist = new MouseAdapter()
		{
			// Handled on press and release for the same popup trigger reason as the header.
			public void mousePressed(MouseEvent me)
			{
				mouseHandler(me);
			}

			public void mouseReleased(MouseEvent me)
			{
				mouseHandler(me);
			}
		};

		table.addMouseListener(mlist);
		// Also attached to the scroll pane, so clicks in the viewport below the last row still
		// reach the handler.
		scroll.addMouseListener(mlist);

		addKey(KeyEvent.VK_SPACE,0,new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					keyAction(Editor.Action.SHOW); }});
		// Keys that change data are bound only for writable tables; Space to show is always
		// available.
		if (!data.isReadOnly()) {
			addKey(KeyEvent.VK_ENTER,0,new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						keyAction(Editor.Action.EDIT); }});
			addKey(KeyEvent.VK_ENTER,KeyEvent.SHIFT_MASK,
				   new ActionListener()	{
					   public void actionPerformed(ActionEvent ae) {
						   keyAction(Editor.Action.COPY);
					   }});
			addKey(KeyEvent.VK_DELETE,0,new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							keyAction(Editor.Action.DELETE);
						}});
			addKey(KeyEvent.VK_INSERT,0,new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							keyAction(Editor.Action.CREATE);
						}});
			addKey(KeyEvent.VK_INSERT,KeyEvent.SHIFT_MASK,new ActionListener() {
				   public void actionPerformed(ActionEvent ae) {
					   keyAction(Editor.Action.MULTI); }});
		}
		addKey(KeyEvent.VK_ESCAPE,0,new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						// Escape hides the parent dialog if there is one, otherwise this panel.
						if (parent != null)
							parent.setVisible(false);
						else
							setVisible(false);
					}});
    }

	private void setSortTooltip()
	{
		sort.setToolTipText(data.getIndex(sort.getSelectedIndex()).getDescription());
	}

	/**
	 * Get the view currently associated with the list panel.
	 * Actually a view is directly associated with the table model
	 * of the list and this call is only a convenience function.
	 **/

	public View<T> getView()
	{
		return model.getView();
	}

	/**
	 * Get the table model associated with the list.
	 * The table model provides functions for sorting and navigating the
	 * list from external.
	 * Note that the table model is a simple view adapter for JTable.
	 **/

	public ViewTableModel<T> getModel()
	{
		return model;
	}

	/**
	 * Get the color table for the list.
	 **/

	public TableColor[] getColors()
	{
		return color;
	}

	/**
	 * Get the JTable of the list.
	 * This function should be used with caution.
	 **/

	public JTable getList()
	{
		return table;
	}

	/**
	 * Set a new parent dialog.
	 **/

	public void setParent(JDialog parent)
	{
		this.parent = parent;
	}

	public void mouseHandler(MouseEvent me)
	{
		boolean multi = false;
		boolean empty = false;

		// Default falls through into the empty case 1 on purpose: no rows gives empty, one row
		// leaves both flags false, and two or more rows give multi.
		switch(table.getSelectedRowCount()) {
		   case 0:
			empty = true;
			break;
		   default:
			multi = true;
		   case 1:
		}

		// Menu actions work on the selected row, not on the row under the pointer.
		final int row = table.getSelectedRow();
		// col is -1 when the pointer is not over a column; field then stays null and the
		// column-specific items are skipped.
		int col = table.getColumnModel().getColumnIndexAtX(me.getX());
		int tmpIdx = 0;
		FieldBase tmpField = null;

		if (col >= 0) {
			// The view column is mapped to its model index before the field is looked up, so it
			// still works after columns are reordered.
			tmpIdx = table.getColumnModel().getColumn(col).getModelIndex();
			tmpField = data.getHeader().getFields().get(tmpIdx);
		}

		/*
		 * Some consts for passing to inner classes.
		 */

		final int fieldIdx = tmpIdx;
		final FieldBase field = tmpField;

		if (me.isPopupTrigger())
		{
			JPopupMenu popup = new JPopupMenu();

			/*
			 * The hook is called first and allowed to add menu items. We place
			 * a separator only if it inserted something.
			 */

			if (hook != null
			 && hook.popupStart(popup,table,model.getView(),
								table.getSelectedRowCount(),row)) {
				popup.add(new JPopupMenu.Separator());
			}

			/*
			 * Create edit menu. We place a separator only if it
			 * added something.
			 */

			if (data.hasEditor()
			 && !data.getEditor().isVisible()
			 && createEditMenu(popup,empty,multi,row)) {
				popup.add(new JPopupMenu.Separator());
			}

			/*
			 * Create mass operation menu. Only if a) the table is not read-only
			 * and b) something is selected.
			 */

			if (massProcessingMode > MODIFY_NONE
			  && !data.isReadOnly()
			  && !empty) {
				if (createMassOperationMenu(popup,multi,col,field))
					popup.add(new JPopupMenu.Separator());
			}

			/*
			 * Create search menu items. Only when meaningful.
			 */

			if (createSearchMenu(popup,col,field,fieldIdx))
				popup.add(new JPopupMenu.Separator());

			/*
			 * Filter menu items. The separator is placed when a group of
			 * filter related menu items is added.
			 */

			if (filterEnabled
			 && createFilterMenu(popup,empty,multi,row,col,field,fieldIdx))
					popup.add(new JPopupMenu.Separator());

			/*
			 * Export menu items, one for each output format.
			 */

			if (exportEnabled)
			{
				JMenu exports = new JMenu(translate("export","Exportieren"));
				popup.add(exports);

				// The index is the format's position in ListOutput's iteration order and is passed
				// back to ListOutput.write.
				int idx = 0;
				Iterator itr = ListOutput.getInstance().iterator();
				while(itr.hasNext())
				{
					OutputFormat format = (OutputFormat)itr.next();
					exports.add(new ListExportAction(format.getName(),idx++,this).getItem());
				}
			}

			/*
			 * We allow the hook to add further items at the end of the menu.
			 */

			if (hook != null) {
				hook.popupEnd(popup,table,model.getView(),
							  table.getSelectedRowCount(),row);
			}

			/*
			 * An empty menu is not displayed.
			 */

			if (popup.getComponentCount() > 0)
				NopUtil.showPopup(popup,table,me.getX(),me.getY());
		}
		else
		if (me.getClickCount() == 2)
		{
			// A double click selects the row under the pointer; if there is none, the current
			// selection is used, which may be -1.
			int newRow = table.rowAtPoint(me.getPoint());

			if (newRow >= 0) {
				table.getSelectionModel().setSelectionInterval(newRow,newRow);
			}
			else {
				newRow = row;
			}

			/*
			 * The hook gets its chance to override double click
			 * handling.
			 */

			if (hook != null
			  && hook.doubleClick(me,table,model.getView(),
								  table.getSelectedRowCount(),newRow))
			{
				return;
			}

			if (newRow >= 0) {
				if (data.hasEditor() && !data.getEditor().isVisible())
				{
					if (data.isReadOnly()) {
						edit(newRow,Editor.Action.SHOW);
					}
					else {
						edit(newRow,Editor.Action.EDIT);
					}
				}
			}
		}
	}

	private boolean createEditMenu(JPopupMenu popup,boolean empty,boolean multi,final int row) {
		// For read-only tables only Show is offered, and only for exactly one selected row; the
		// result tells the caller whether a separator is needed.
		if (data.isReadOnly()) {
			if (!empty && !multi) {
				popup.add(new NDSCMenuAction(translate("show","Anzeigen")) {
					public void act() {
						edit(row,Editor.Action.SHOW);
					}}.getItem());
				return true;
		   }
		   else {
			   return false;
		   }
		}
		else {
			if (!empty && !multi) {
				popup.add(new NDSCMenuAction(translate("edit","Bearbeiten")) {
						public void act() {
							edit(row,Editor.Action.EDIT);
						}}.getItem());
			}

			if (!empty) {
				if (multi) {
					// Deleting several rows is a mass operation and so depends on the mass
					// processing mode; a single row is deleted through the editor.
					if (massProcessingMode > MODIFY_NONE) {
						popup.add(new NDSCMenuAction(translate("deleteAll","Alle l\u00f6schen")) {
							public void act() {
								deleteSelected();
							}}.getItem());
					}
				}
				else {
					popup.add(new NDSCMenuAction(translate("delete","L\u00f6schen")) {
							public void act() {
								edit(row,Editor.Action.DELETE);
							}}.getItem());
				}
			}

			if (!empty && !multi) {
				popup.add(new NDSCMenuAction(translate("copy","Kopieren")) {
					public void act() {
						edit(row,Editor.Action.COPY);
					}}.getItem());
			}

			if (createEnabled) {
				// The separator only appears when selection-based items are above it.
				if (!empty) {
					popup.add(new JPopupMenu.Separator());
				}
				popup.add(new NDSCMenuAction(translate("new","Neuer Eintrag")) {
						public void act() {
							// Row -1 makes edit create a new record instead of opening an existing
							// one.
							edit(-1,Editor.Action.CREATE);
						}}.getItem());
				popup.add(new NDSCMenuAction(translate("newMultiple","Mehrfache Neueintr\u00e4ge")) {
						public void act() {
							edit(-1,Editor.Action.MULTI);
						}}.getItem());
			}

			return true;
		}
	}

	private boolean createFilterMenu(JPopupMenu popup,boolean empty,boolean multi,final int row,
									 int col,final FieldBase field,final int fieldIdx)
	{
		boolean needSeparator = false;

		// New filters need exactly one selected row, because that row provides the starting values
		// for the condition dialog.
		if (!empty && !multi && col >= 0)
		{
			/*
			 * New filters are only offered for searchable fields.
			 */

			if (field.getFlag(FieldFlags.FILTER)) {
				popup.add(new NDSCMenuAction(translate("newFilterOn","Neuer Filter auf ${1}",new String[]{field.getViewName()})) {
						public void act() {
							ConditionDialog cd = new ConditionDialog(parent,
								translate("newFilter","Neue Filterbedingung"),
								model.getView(),
								data.getHeader().getFields().get(fieldIdx),
								model.getView().goTo(row));
							if (cd.getValue() != null) {
								model.getView().addFilter(cd.getCondition());
							}}}.getItem());

				/*
				 * When the clipboard contains a list of values matching the
				 * field type, a filter on these values is offered.
				 */

				final ClipboardList clipboard = new ClipboardList();
				if (field instanceof FieldString && clipboard.isValidStringList()) {
					popup.add(new NDSCMenuAction(translate("newFilterClip","Filter auf ${1} mit Clipboardinhalt",new String[]{field.getViewName()})) {
							public void act() {
								model.getView().addFilter(new ConditionStringList(
								field,clipboard.getTextValues(),true));
							}}.getItem());
				}

				if (field instanceof FieldLong && clipboard.isValidNumberList()) {
					popup.add(new NDSCMenuAction(translate("newFilterClip","Filter auf ${1} mit Clipboardinhalt",new String[]{field.getViewName()})) {
							public void act() {
								model.getView().addFilter(new ConditionNumberList(
								field,clipboard.getNumberValues()));
							}}.getItem());
				}
  
				needSeparator = true;
			}
		}

		/*
		 * When there is an active filter, commands to undo and remove the
		 * filter are displayed.
		 */

		if (model.getView().isFiltered()) {
			// Undo is offered only with more than one filter; a single filter is removed with the
			// release item.
			if (model.getView().getFilterCount() > 1) {
				popup.add(new MenuAction(translate("undoFilter","Letzten Filter zur\u00fccknehmen")) {
						public void act() {
							model.getView().undoFilter();
						}}.getItem());
			}

			/*
			 * The complete filter tree can be undone in one step.
			 */

			popup.add(new MenuAction(translate("releaseFilter","Alle Filter aufheben")) {
					public void act() {
						model.getView().clearFilter();
					}}.getItem());

			/*
			 * Submenu for the current filter.
			 */

			JMenu currentMenu = new JMenu(translate("currentFilter","Aktueller Filter"));
			popup.add(currentMenu);

			/*
			 * The current filter can be saved in the filter manager.
			 */

			currentMenu.add(new MenuAction(translate("saveFilter","Speichern")) {
					public void act() {
						NDSC.getFilterManager().storeCurrent(model.getView());
					}}.getItem());

			currentMenu.add(new JSeparator());
			currentMenu.add(new JMenuItem(model.getView().getFilter().getDescription(model.getView())));
			needSeparator = true;
		}

		/*
		 * If filter are kept in the filter manager they need to show up
		 * here. The filter manager creates menu entries from the filter list.
		 */

		needSeparator |= NDSC.getFilterManager().getFilterStoreMenu(model.getView(),popup);
		return needSeparator;
	}

	private boolean createSearchMenu(JPopupMenu popup,int col,
									 final FieldBase field,final int fieldIdx) {
		boolean needSeparator = false;

		/*
		 * Search is offered only on searchable fields.
		 */

		if (col >= 0 && field.getFlag(FieldFlags.FILTER)) {
			popup.add(new NDSCMenuAction(translate("search","Suchen nach ${1}",new String[]{field.getViewName()})) {
					public void act() {
						search(fieldIdx);
					}}.getItem());
			needSeparator = true;
		}

		/*
		 * If there has been a search before we offer a continue search.
		 */

		if (lastSearch != null) {
			popup.add(new NDSCMenuAction(translate("continueSearch","Weitersuchen")) {
					public void act() {
						executeSearch();
					}}.getItem());
			needSeparator = true;
		}

		if (col >= 0) {
			if (field instanceof FieldLong) {
				popup.add(new MenuAction(translate("sum","Aufsummieren...")) {
						public void act() {
							countValues(field);
						}}.getItem());
				needSeparator = true;
			}
			popup.add(new NDSCMenuAction(translate("toClipboard","ins Clipboard")) {
					public void act() {
						selectedToClipboard(field);
					}}.getItem());
		}

		return needSeparator;
	}

	private boolean createMassOperationMenu(JPopupMenu popup,boolean multi,
											int col,final FieldBase field)
	{
		boolean needSeparator = false;

		/*
		 * In multi mode the replace items are only offered when more than
		 * one row is selected.
		 */

		if (massProcessingMode != MODIFY_MULTI || multi) {
			if (col >= 0) {
				if (field.getFlag(FieldFlags.EDIT) && field.getFlag(FieldFlags.SHOW)) {
					if (field.getFlag(FieldFlags.REPLACE)) {
						popup.add(new NDSCMenuAction(translate("replace","Ersetzen von ${1}",new String[]{field.getViewName()})) {
								public void act() {
									replaceField(field,false);
								}}.getItem());
					}
					needSeparator = true;
				}
				if (copyReplaceEnabled && field.getFlag(FieldFlags.EDIT) && field.getFlag(FieldFlags.SHOW)) {
					if (field.getFlag(FieldFlags.REPLACE)) {
						popup.add(new NDSCMenuAction(translate("copyReplace","Kopieren/Setzen von ${1}",new String[]{field.getViewName()})) {
								public void act() {
									replaceField(field,true);
								}}.getItem());
					}
					needSeparator = true;
				}
			}
		}

		return needSeparator;
	}


	private void search(final int fieldIdx)
	{
		Record template = null;

		int row = table.getSelectedRow();
		if (row >= 0) {
			template = model.getView().goTo(row);
		}
		// Without a selected row the search dialog is filled from the table's prototype record.
		if (template == null) {
			template = data.getHeader().getProtoType();
		}
		ConditionDialog cd = new ConditionDialog(parent,
				translate("searchExpr","Suchbegriff"),
				model.getView(),
				data.getHeader().getFields().get(fieldIdx),
				template);

		if (cd.getValue() != null) {
			lastSearch = cd.getCondition();
			// A new search always starts at the top.
			lastSearchRow = -1;
			executeSearch();
		}
	}

	private void countValues(FieldBase field)
	{
		View<T> view = model.getView();
		long total = 0L;
		try {
			Record rec = view.goTop();
			while(!view.eof()) {
				// The field value is cast to Long; a failure stops the loop and the partial total
				// is still shown. An empty view gives 0, and overflow wraps as usual for long.
				total += (Long)field.getValue(rec);
				rec = view.skip();
			}
		}
		catch(Exception ex)	{
			Log.log("counting values of " + field.getViewName(),ex);
		}
		JOptionPane.showMessageDialog(this,translate("sumResult","Die Summe betr\u00e4gt ${1}",new String[] {Long.toString(total)}),
									  translate("sumTitle","${1} summieren",new String[] {field.getViewName()}),JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Execute a continue search.
	 **/

	private void executeSearch()
	{
		View<T> view = model.getView();
		Record rec;

		// A continued search starts on the row after the previous hit, so the same record is not
		// found twice; the old hit is deselected first.
		if (lastSearchRow >= 0) {
			view.goTo(lastSearchRow);
			rec = view.skip();
			table.getSelectionModel().removeSelectionInterval(lastSearchRow,lastSearchRow);
		}
		else {
			rec = view.goTop();
		}

		try {
			while(!view.eof() && !lastSearch.matches(rec)) {
				rec = view.skip();
			}
		}
		catch(Exception ex) {
			// A failing condition drops the search but leaves lastSearchRow as it was.
			Log.fileLog("searching condition",ex);
			lastSearch = null;
			return;
		}

		// When the end is reached the search is dropped and the user hears a beep, which also
		// removes the continue item from the popup.
		if (view.eof()) {
			lastSearch = null;
			lastSearchRow = -1;
			Toolkit.getDefaultToolkit().beep();
		}
		else {
			lastSearchRow = view.getPosition();
			table.getSelectionModel().setSelectionInterval(lastSearchRow,lastSearchRow);
			ensureRowVisible(lastSearchRow);
		}
	}

	public void ensureRowVisible(int row)
	{
		// Assumes every row has the same height; the rectangle starts at x 0, so the view may also
		// scroll to the left edge.
		table.scrollRectToVisible(new Rectangle(0,row * table.getRowHeight(),10,table.getRowHeight()));
	}

	private void replaceField(FieldBase field,boolean asCopy)
	{
		ReplaceDialog dlg = new ReplaceDialog(parent,
											  asCopy ? translate("copyReplaceTitle","Kopieren und Ersetzen"):
											  		   translate("replaceTitle","Ersetzen"),
											  field,model.getView());
		Object value = dlg.getValue();
		// A null value means the dialog was cancelled.
		if (value == null) {
			return;
		}

		// Selected rows are turned into record IDs before the change, so the modifier works on IDs
		// rather than on row positions.
		int sel[] = table.getSelectedRows();
		long[] ids = new long[sel.length];
		for(int i=0; i<sel.length; i++) {
			ids[i] = model.getView().goTo(sel[i]).id;
		}

		/*
		 * The IDs of the selection are kept in the model.
		 */

		model.setLastSelection(ids);

		if (asCopy) {
			long[] copyIDs = model.getView().apply(new CopyReplaceModifier(field,value,model.getView()),ids);
			ArrayList<ReferenceListener> referenceListeners = model.getView().getTable().getReferenceListeners();

			if (!referenceListeners.isEmpty()) {
				// copyIDs is read in step with ids, so the i-th copy is reported as the copy of
				// the i-th selected record.
				for(int i=0; i<ids.length; i++) {
					for(ReferenceListener referenceListener : referenceListeners) {
						referenceListener.targetCopied(ids[i], copyIDs[i]);
					}
				}
			}
		}
		else {
			model.getView().apply(new ReplaceModifier(field,value),ids);
		}
	}

	public void edit(int row, Editor.Action action)
	{
		Record rec = null;

		if (row >= 0) {
			rec = model.getView().goTo(row);
		}
		else {
			rec = model.getView().create();
		}

		// Nothing happens when goTo or create returns null.
		if (rec != null) {
			((Editor)data.getEditor()).edit(rec,action);
		}
	}

	public void keyAction(Editor.Action action)
	{
		int row = table.getSelectedRow();
		if ((data.hasEditor()) && !data.getEditor().isVisible()) {
			// Create actions need no selection; all others need a selected row and otherwise do
			// nothing.
			if (action == Editor.Action.CREATE || action == Editor.Action.MULTI) {
				edit(-1,action);
			}
			else {
				 if (row >= 0) {
					edit(row,action);
				 }
			}
		}
		else {
			// Beeps when there is no editor or it is already open.
			Toolkit.getDefaultToolkit().beep();
		}
	}

	private void deleteSelected()
	{
		if (JOptionPane.showConfirmDialog(this,
										  translate("deleteConfirm","Alle markierten Eintr\u00e4ge l\u00f6schen.\nSind sie sicher?"),
										  translate("deleteTitle","L\u00f6schen best\u00e4tigen"),
										  JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			View<T> view = model.getView();
			int rows[] = table.getSelectedRows();
			// Table notifications are suspended while deleting and switched back on afterwards, so
			// listeners are not notified once per deleted row.
			view.getTable().enableNotification(false);
			// Rows are deleted from the last selected index backwards so that removing a row does
			// not shift the positions of rows still to be visited.
			for(int i=rows.length-1; i>=0; i--) {
				Record rec = view.goTo(rows[i]);
				rec.delete();
			}
			view.getTable().enableNotification(true);
		}
	}

	private void selectedToClipboard(FieldBase field)
	{
		View<T> view = model.getView();
		StringBuffer text = new StringBuffer();
		try {
			int sel[] = table.getSelectedRows();
			for(int i=0; i<sel.length; i++) {
				Record rec = view.goTo(sel[i]);
				if (text.length() > 0) {
					text.append(", ");
				}
				// Values are joined with ", ", e.g. 3 and 7 give "3, 7"; on an error the text
				// collected so far is still copied.
				text.append(field.getValue(rec).toString());
			}
		}
		catch(Exception ex)	{
			Log.log("concatentating values of " + field.getViewName(),ex);
		}
		Exec.setClipboard(text.toString());
	}

	public void valueChanged(ListSelectionEvent e)
	{
		// The row count is refreshed only once the selection has settled.
		if (!e.getValueIsAdjusting()) {
			model.updateRowCount();
		}
	}

	/*
	 * Action for exporting list to a file in one of the proper file formats.
	 */

	class ListExportAction
	 extends NDSCMenuAction
	{
		private int index;
		private ListerPanel<T> parentPanel;

		ListExportAction(String name,int idx,ListerPanel<T> dad) {
			super(name);
			index = idx;
			parentPanel = dad;
		}

		public void act() {
			ListOutput.getInstance().write(index,parentPanel);
		}
	}

	public void addKey(int key,int modify,ActionListener al)
	{
		// Bindings work only while the table itself has focus.
		table.registerKeyboardAction(al,
							KeyStroke.getKeyStroke(key,modify),
							JComponent.WHEN_FOCUSED);
	}

	/**
	 * Optionally set the lister hook.
	 **/

	public void setHook(ListerHook<T> hook)
	{
	   this.hook = hook;
	   // The hook must not be null, because define is called on it straight away.
	   this.hook.define(this);
	}

	/**
	 * Optional disable filter items.
	 **/

	public void setFilterEnabled(boolean filterEnabled)
	{
	   this.filterEnabled = filterEnabled;
	}

	/**
	 * Optional disable export items.
	 **/

	public void setExportEnabled(boolean exportEnabled)
	{
	   this.exportEnabled = exportEnabled;
	}

	/**
	 * Set mass processing mode.
	 **/

	public void setMassProcessingMode(int mode)
	{
	   this.massProcessingMode = mode;
	}

	/**
	 * Optional enable copy replace items.
	 **/

	public void setCopyReplaceEnabled(boolean copyReplaceEnabled)
	{
	   this.copyReplaceEnabled = copyReplaceEnabled;
	}

	/**
	 * Retrieve mode for mass processing.
	 **/

	public int getMassProcessingMode()
	{
		return massProcessingMode;
	}

	/**
	 * Set create enable mode.
	 **/

	public void setCreateEnabled(boolean createEnabled)
	{
		this.createEnabled = createEnabled;
	}

	/**
	 * Get current create enable mode. If false, create items are not displayed.
	 **/

	public boolean isCreateEnabled()
	{
		return createEnabled;
	}
}
