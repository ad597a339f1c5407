package nop.ndsc.table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;

import nop.Log;
import nop.ndsc.Editor;
import nop.ndsc.NDSC;
import nop.ndsc.Record;
import nop.ndsc.Table;
import nop.ndsc.View;
import nop.ndsc.data.Link;
import nop.ndsc.data.RecordModifierAdapter;
import nop.ndsc.editor.LinkSelectionData;

/**
 * DB link field. the target record is some other record in another table.
 */
public class FieldLink extends FieldObject implements ActionListener
{
	private View  link            = null;
	private String targetTabName;
	protected String targetName;
	private Table targetTab;
	protected Field target;
	protected LinkSelectionData dataSrc;
	protected ComboBoxModel model;
	protected ArrayList<FieldLinked> dependants; // users of this link

	/**
	 * Constructor for normal, bidirectional links
	 * @param fName field in record to hold the link data
	 * @param viewName field name prefix on views
	 * @param target target table name to link to
	 * @param tgtField link to this field in target record
	 * @param flag field flags
	 */
	public FieldLink( String fName, String viewName, String target, String tgtField, long flag )
	{
		// Links are always filterable.
		super( fName, viewName, flag | FILTER );
		targetTabName = target;
		targetName = tgtField;
		dependants = new ArrayList<FieldLinked>();
	}
	
	public FieldLink( String fName, String viewName, String target, String tgtField )
	{ this( fName, viewName, target, tgtField, 0 ); }

	/**
	 * fill the link from the target record IDs. Called when record is 
	 * inserted into place.
	 */
	public void linkTo( Record rec ) throws NoSuchFieldException, IllegalAccessException
	{
		super.linkTo( rec );
		
		// A table not yet registered sets lateLink on the first call; a second call that still
		// finds no table throws.
		if( targetTabName != null )
		{
			targetTab = NDSC.getTable( targetTabName );
			if( targetTab != null )
			{
				link = targetTab.getView( 0 );
				target = targetTab.getHeader().getField( targetName ).getAccessor();
				
				// the link itself
				((Link)accessor.get( rec )).setLink( link, target );
				
				// Records added while the target table was missing get their link set now, across
				// the whole view.
				if( lateLink )
				{
					rec.getHeader().getTable().getView().apply( 
						new RecordModifierAdapter() {
							public Record apply( Record record )
							{
								try {
									((Link)accessor.get( record )).setLink( link, target );
									return record;
								} catch( Exception ex ) {
									Log.fileLog("late linking to " + targetTab, ex);
									return null;
								}
							}
						} );
				}
				
				// Delete and copy listeners are registered on the target table, which notifies
				// this table's records through them.
				if( getFlag( DELETE_CASCADE ) )
					targetTab.addReferenceListener( new TableDeleteListener( rec.getHeader().getTable(), this ) );
				if( getFlag( COPY_REFERENCE ) )
					targetTab.addReferenceListener( new TableCopyListener( rec.getHeader().getTable(), this ) );
			}
			else if( lateLink )
			{
				throw new IllegalArgumentException( "Link error: Target Table " + targetTabName + " does not exist." );
			}
			else  lateLink = true;
		}
	}
	
	public void transferValue( Record rec, JDialog ed, Field editAccess ) throws IllegalAccessException
	{
		// In an Editor, a read-only link shows its rendered text in a JTextField; otherwise the
		// control is a combo box.
		if( !getFlag( EDIT ) && ed instanceof Editor )
		{
			JTextField txt = (JTextField) editAccess.get( ed );
			txt.setText( (String) renderValue( rec ) );
			txt.setEditable( false );
		}
		else {
			JComboBox cb = (JComboBox) editAccess.get( ed );
			Link data = (Link) accessor.get( rec );
			
			// The model is rebuilt only when missing or when the target view reports a change,
			// then the change mark is cleared so later calls reuse it.
			if( model == null || dataSrc == null || dataSourceChanged() )
			{
				if( dataSrc == null ) dataSrc = getDefaultContent();
				model = dataSrc.update( link, data, this, rec );
				resetDataSourceChanged();
			}
			long val = data.getID();

			cb.setModel( model );
			setSelection( cb, val );
			
			// The action listener is added once per field, and the editor is kept for
			// actionPerformed.
			if( firstCall  && ed instanceof Editor )
			{
				editor = (Editor) ed;
				cb.addActionListener( this );
				cb.setEditable( false );
				firstCall = false;
			}
		}
	}

	public boolean transferValue( JDialog ed, Record rec, Field editAccess ) throws IllegalAccessException
	{
		JComboBox cb = (JComboBox) editAccess.get( ed );
		Link data = (Link) accessor.get( rec );
		
		// dataSrc is created lazily in the other transferValue, so the record must be shown in the
		// dialog before it is read back.
		long val = dataSrc.translate( cb.getSelectedIndex() );
		data.set( val );  // 0 is also possible and (then) means unlinked.

		// Only a real link counts as a value.
		return val > 0;
	}
	
	protected void resetDataSourceChanged()
	{ link.setChanged( false ); }
	
	protected boolean dataSourceChanged()
	{ return link.isChanged(); }
	
	protected LinkSelectionData getDefaultContent()
	{ return new LinkSelectionData(); }
	
	protected void setSelection( JComboBox cb, long val )
	{
		int select = -1; // no selection
		// A required link with no target gets no selection; an optional one looks up its value,
		// including 0.
		if( val > 0 || !getFlag( REQUIRED ) ) select = dataSrc.indexOf( val ); 
		cb.setSelectedIndex( select );
	}
	
	/**
	 * add field to table as Field and back-track the target field. 
	 * @return the target Field.
	 */
	public Field addDependant( FieldLinked dependant, String targetName )
	{
		// Requires targetTab, so linkTo must already have found the target table.
		dependants.add( dependant );
		Field depTarget = targetTab.getHeader().getField( targetName ).getAccessor();
		if( depTarget == null )
			throw new IllegalArgumentException( "Dependant error: Field " + targetName + " does not exist." );
		
		return depTarget;
	}

	/**
	 * update dependant fields
	 */
	public void actionPerformed( ActionEvent ae )
	{
		// Events while the editor is hidden are ignored.
		if( editor.isVisible() )
		{
			try {
				// The record is updated from the combo box first, so dependants render the newly
				// selected target.
				transferValue( editor, editor.getRecord() );
				
				for( FieldLinked field : dependants )
					if( field.getFlag( SHOW ) )
						field.transferValue( editor.getRecord(), editor );
			}
			catch( Exception ex ) { Log.fileLog( "updating dependants of " + getViewName(), ex ); }

			// The editor is notified even if updating the dependants failed, since that failure is
			// only logged.
			if( getFlag( ACTION ) )
				editor.selectionChanged( name, (JComponent) ae.getSource(), editor.getRecord() );
		}
	}

	public JComponent getControl()
	{ return new JComboBox(); }
	
	public void setValue( Record rec, Object value ) throws IllegalAccessException
	{ ((Link)accessor.get( rec )).set( ((Long)value).longValue() ); }

	/**
	 * setValue expects this same Long type back.
	 */
	public Object getValue( Record rec ) throws IllegalAccessException
	{ return new Long( ((Link)accessor.get( rec )).getID() ); }
	
	public Link getLink( Record rec ) throws IllegalAccessException
	{ return (Link) accessor.get(rec); }

	public Table getTargetTable() { return targetTab; }

	/**
	 * define receives the current view, so call this after linkTo has set it.
	 */
	public void setDataSource( LinkSelectionData dataSrc )
	{
		this.dataSrc = dataSrc;
		dataSrc.define( this, link );
	}

	/**
	 * reload the combo box model and reselect the record's current link
	 * @param rec the edited record
	 * @param ed the editor window
	 */
	public void updateComboBox( Record rec, Editor ed ) throws IllegalAccessException
	{
		JComboBox cb = (JComboBox) editAccessor.get( ed );
		Link data = (Link) accessor.get( rec );
		long val = data.getID();
		
		// Unlike transferValue, this always rebuilds the model and leaves the change mark alone.
		model = dataSrc.update( link, data, this, rec );
		cb.setModel( model );
		setSelection( cb, val );
	}
}
