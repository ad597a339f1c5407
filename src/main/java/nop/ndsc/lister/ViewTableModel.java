/*
 * Serves a Swing table whose rows are fetched on demand from a view of the given table, and turns
 * the view's change notifications into table model events. Rows come through the view by index,
 * and the last fetched record is cached in curRow/curRec, which getValueAt, getColorIndex and
 * onNotify all share. createColumns must run before any column is visible. It builds columns from
 * the fields flagged LIST, places them by their saved positions and hides the rest. The header
 * popup moves columns between the table and the invisible list, and saveLayout writes those
 * positions back.
 */
package nop.ndsc.lister;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import nop.Log;
import nop.gui.Lang;
import nop.ndsc.NDSCMenuAction;
import nop.ndsc.Record;
import nop.ndsc.Table;
import nop.ndsc.View;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.view.DataSink;
import nop.ndsc.view.DataStore;

/**
 * The table lister model which obtains the data from the view.
 */
public class ViewTableModel<T extends Record> extends AbstractTableModel implements DataSink
  {
    /** View with all data elements */
    private View<T> view;
    /** table with the data */
    private Table<T> table;
    /** Field array */
    private ArrayList<FieldBase> fields;
    /** invisible table columns */
    private ArrayList<TableColumn> invisible;
    /** the number of columns */
    private int colCount;
    /** the swing table */
    private JTable list;
    /** current row position */
    private int curRow;
    /** Current record */
    private Record curRec;
    /** Row counter renderer */
    private JLabel showRowCount;
    /** record ids of the last selection */
    private long[] lastSelection;

    /**
     * Construct a new table model.
     * 
     * @param tableIn
     */
    public ViewTableModel( Table<T> tableIn )
        {
          table= tableIn;
          view= table.getView( 1 );
          // Registers this model as the view's sink, so every change to the view arrives in
          // onNotify.
          view.getNotifier().attach( this );
          fields= table.getHeader().getFields();
          invisible= new ArrayList<TableColumn>();
          showRowCount= null;
          // -1 marks that no record is cached, so the next cell access fetches from the view.
          curRow= -1;
        }

    /**
     * Get the number of rows
     */
    public int getRowCount()
        {
          return view.size();
        }

    /**
     * Provide an encapsulated access to the current view.
     */
    public View<T> getView()
        {
          return view;
        }

    /**
     * Get the number of columns
     */
    public int getColumnCount()
        {
          // Counts only visible columns; it stays zero until createColumns runs and changes as
          // columns are hidden or shown.
          return colCount;
        }

    /**
     * get the name of a column
     */
    public String getColumnName( int columnIndex )
        {
          // The column index is a position in the full header field list, because createColumns
          // numbers columns that way, including the two skipped fields.
          return fields.get( columnIndex ).getViewName();
        }

    /**
     * Get the class of the object which would be rendered.
     */
    public Class getColumnClass( int columnIndex )
        {
          return fields.get( columnIndex ).getValueClass();
        }

    /**
     * Get the value of a table cell
     */
    public Object getValueAt( int rowIndex, int columnIndex )
        {
          try
            {
              // Painting a row asks for each of its cells in turn, so the record is fetched once
              // per row. For example, five columns of row 3 need one getRecord call.
              if( curRow != rowIndex )
                {
                  curRec= view.getRecord( rowIndex );
                  curRow= rowIndex;
                }
              return fields.get( columnIndex ).renderValue( curRec );
            }
          catch( Exception ex )
            {
              // A failure is logged and shown as "<error>" in the cell, so it never propagates
              // into Swing painting.
              Log.fileLog( "accessing value", ex );
              return "<error>";
            }
        }

    /**
     * Create the column structure from the table fields and link the columns with the renderer
     */
    public void createColumns( JTable tab, ListerCellRenderer render )
      {
        list= tab;
        Iterator<FieldBase> it= table.getHeader().getFields().iterator();
        int idx= 0;
        // The first two header fields never become columns. idx starts counting at 2, so model
        // indices still match positions in fields; fewer than two fields makes it.next() throw.
        for( ; idx < 2; idx++) it.next();
        // Slots are indexed by saved layout position, so gaps are allowed and are skipped when
        // columns are added.
        ViewTableColumn sorter[]= new ViewTableColumn[fields.size()*2];
        colCount= 0;
        while( it.hasNext() )
          {
            FieldBase field= it.next();
            if( field.getFlag( FieldFlags.LIST ) )
              {
                ViewTableColumn col= new ViewTableColumn( idx, render, "ColumnLayout/" + table.getName() + "/" + field.getName() );
                int order= col.getPos();
                // A negative position (saved as hidden) or a slot already taken sends the column
                // to the invisible list. If two columns are both saved at position 3, the first
                // one met stays visible.
                if(    order >= 0
                    && sorter[order] == null )
                  {
                    sorter[col.getPos()]= col;
                    colCount++;
                  }
                else invisible.add( col );
              }
            idx++;
          }
        // Columns are added in ascending position order, so saved positions 0, 2 and 5 become view
        // columns 0, 1 and 2.
        for( int i=0; i < sorter.length; i++ )
          if( sorter[i] != null ) tab.addColumn( sorter[i] );
      }

    /**
     * Save the layout of all columns, the invisible ones included
     */
    public void saveLayout()
      {
        Enumeration e= list.getColumnModel().getColumns();
        int i= 0;
        while( e.hasMoreElements() )
          {
            // The enumeration follows the current view order, so the user's drag reordering is
            // what gets saved as positions.
            ViewTableColumn col= (ViewTableColumn)e.nextElement();
            col.setPos( i );
            col.saveLayout();
            i++;
          }
        for( TableColumn hidden : invisible )
          {
            ViewTableColumn col= (ViewTableColumn)hidden;
            // Hidden columns are saved with -1, which createColumns reads back as invisible.
            col.setPos( -1 );
            col.saveLayout();
          }
      }

    /**
     * show a popup menu for hiding a column.
     */
    public void mouseHandlerHeader( MouseEvent me )
      {
        if( me.isPopupTrigger() )
          {
            // Returns -1 when the click is outside every column; then only the show and save
            // entries are offered.
            int col= list.getTableHeader().columnAtPoint( me.getPoint() );
            JPopupMenu popup= new JPopupMenu();
            if( col >= 0 )
              {
                final TableColumn column= list.getColumnModel().getColumn( col );
                // The name comes from the model index, because view order and model order can
                // differ after dragging.
                popup.add( new NDSCMenuAction( Lang.translate( "ndsc","ViewTableModel.hideRow", "Spalte ${1} ausblenden", getColumnName( column.getModelIndex() ) ) )
                    {
                      public void act()
                        {
                          // The column object is kept so it can be shown again and still saved by
                          // saveLayout.
                          invisible.add( column );
                          list.removeColumn( column );
                          colCount--;
                        }
                    }.getItem()
                );
              }
            if( ! invisible.isEmpty() )
              {
                JMenu show= new JMenu( Lang.translate( "ndsc", "ViewTableModel.showRow", "Spalten einblenden" ) );
                popup.add( show );
                for( TableColumn showCol : invisible ) {
                  show.add( new ShowColumnAction( getColumnName( showCol.getModelIndex() ), showCol ).getItem() );
                }
              }
            popup.add( new JPopupMenu.Separator() );
            popup.add( new NDSCMenuAction( Lang.translate( "ndsc", "ViewTableModel.saveLayout", "Layout speichern" ) )
                {
                  public void act()
                    {
                      saveLayout();
                    }
                }.getItem()
            );
            popup.show( list.getParent(), me.getX(), me.getY() );
          }
      }

    /**
     * Menu action for showing a column
     */
    public class ShowColumnAction extends NDSCMenuAction
      {
        private TableColumn column;

        public ShowColumnAction( String name, TableColumn col )
          {
            super( name );
            column= col;
          }

        public void act()
          {
            invisible.remove( column );
            // addColumn appends at the right end of the view, not at the column's former place.
            list.addColumn( column );
            colCount++;
          }
      }

    /**
     * Set the row count renderer
     */
    public void setRowCountRenderer( JLabel count )
      {
        showRowCount= count;
      }

    /**
     * Notify a change done to the records.
     * 1 insert, 2 delete, 3 change, 4 reinit, 5 select (restores the last selection by id, if any).
     */
    public void onNotify( int type, Record rec, Record prev, int index )
      {
        switch( type )
          {
            case DataStore.ADD:
              // An insert or delete at or before the cached row shifts row indices, so the cache
              // is dropped; an edit only matters for the exact row.
              if( curRow >= index ) curRow= -1;
              fireTableRowsInserted( index, index );
              break;
            case DataStore.DELETE:
              if( curRow >= index ) curRow= -1;
              fireTableRowsDeleted( index, index );
              break;
            case DataStore.EDIT:
              if( curRow == index ) curRow= -1;
              fireTableRowsUpdated( index, index );
              break;
            case DataStore.ALL:
              fireTableDataChanged();
              curRow= -1;
              // The old selection refers to rows that may no longer exist after a full reload, so
              // it is cleared and the counter refreshed.
              list.clearSelection();
              updateRowCount();
              break;
            case DataStore.SELECT:
              if( lastSelection != null )
                {
                  // row holds the position of the last id found, so the scroll goes to it, or to
                  // row 0 if none was found.
                  int row= 0;
                  for( int i= 0; i < lastSelection.length; i++ )
                    {
                      if( view.find( "id", lastSelection[i] ) != null )
                        {
                          row= view.getPosition();
                          list.getSelectionModel().addSelectionInterval( row, row );
                        }
                    }
                  table.getLister().getPanel().ensureRowVisible( row );
                  // The remembered ids are used for a single restore only.
                  lastSelection= null;
                }
              else
                {
                  // Without remembered ids, the notified index is selected alone; a negative index
                  // leaves the selection unchanged.
                  if( index >= 0 )
                    list.changeSelection( index, 0, false, false );
                }
          }
      }

    /**
     * Update the row count renderer
     */
    public void updateRowCount()
      {
        if( showRowCount != null )
          {
            // With 120 rows and 3 selected, the selected form puts the marked count first, as in
            // "3/120 Einträge".
            int marked= list.getSelectedRowCount();
            if( marked > 0 )
              {
                showRowCount.setText(
                  Lang.translate(
                    "ndsc", "ViewTableModel", "rowCountSelected", "${2}/${1} Einträge ",
                    new String[] { String.valueOf( view.size() ), String.valueOf( marked ) }
                  )
                );
              }
            else
              {
                showRowCount.setText(
                  Lang.translate(
                    "ndsc", "ViewTableModel", "rowCount", "${1} Einträge ",
                    new String[] { String.valueOf( view.size() ) }
                  )
                );
              }
          }
      }

    /**
     * Return the color index.
     */
    public int getColorIndex( int rowIndex )
      {
        // Uses the same record cache as getValueAt, but exceptions from the view are not caught
        // here.
        if( curRow != rowIndex )
          {
            curRec= view.getRecord( rowIndex );
            curRow= rowIndex;
          }
        return (int)curRec.colorIndex;
      }

    /**
     * Remember the ids of the table selection.
     */
    public void setLastSelection( long ids[] )
      {
        // Read by the next SELECT notification to reselect these records by id.
        lastSelection= ids;
      }
  }
