package nop.ndsc;

import java.util.ArrayList;
import java.util.Collection;

import nop.Log;
import nop.ndsc.data.RecordModifier;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldBits;
import nop.ndsc.table.FieldMultiLink;
import nop.ndsc.view.AbstractIndex;
import nop.ndsc.view.Condition;
import nop.ndsc.view.ConditionBits;
import nop.ndsc.view.ConditionBoolean;
import nop.ndsc.view.ConditionNumeric;
import nop.ndsc.view.ConditionString;
import nop.ndsc.view.DataNotifier;
import nop.ndsc.view.DataSink;
import nop.ndsc.view.DataStore;
import nop.ndsc.view.Filter;
import nop.ndsc.view.Key;
import nop.ndsc.view.NotificationManager;
import nop.ndsc.view.RecordIterator;

/**
 *
 * A view represents the result of applying an index and a filter on a table.
 */
public class View<T extends Record>
		implements DataSink, DataStore
{
	private Table<T> table;
	private int indexID;
	private DataStore<T> index;
	private ArrayList<T> recList;
	private int curPos;
	private T curRec, curOrg, lastOrg;
	private boolean eof;
	private Filter<T> filter;
	private boolean reverseOrder;
	private boolean readOnly;
	private DataNotifier notifier;
	private Condition lastSearch;
	private boolean changed;
	private boolean loaded;

	/**
	 * Create a view on the given table using the given index
	 */
	public View(Table<T> tab, int idx)
	{
		table = tab;
		indexID = idx;
		index = table.getIndex(indexID);
		reverseOrder = false;
		lastSearch = null;
		readOnly = tab.isReadOnly(); // default
		changed = true;
		filter = new Filter<T>();
		notifier = new NotificationManager();
		// Events flow from the index to the filter to this view. close() and setIndex detach along
		// the same chain.
		index.getNotifier().attach(filter); // filter gets index notifications
		filter.getNotifier().attach(this); // we get all view events
		loaded = false;

		// While the loading phase runs on an unloaded table, the view starts empty. loaded stays
		// false, so the first access after loading calls rebuild.
		if (!table.isLoaded() && NDSC.loadingPhase)
		{
			recList = new ArrayList<T>(0);
		}
		else
		{
			if (table.isLoaded())
			{
				table.loadOnDemand(true);
				recList = new ArrayList<T>(table.size());
				rebuild(null, -1);
				goTop();
			}
		}
	}

	private void loadOnDemand()
	{
		// Does nothing during the loading phase. Callers then see an empty or null list until the
		// phase ends.
		if (!loaded && !NDSC.loadingPhase)
		{
			recList = new ArrayList<T>(table.size());
			rebuild(null, -1);
		}
	}

	/**
	 * Release the view.
	 * All events to this view are stopped. It is recommended to close
	 * a view if is no longer used.
	 */
	public void close()
	{
		// Detaches in the reverse order of attaching. The fields are then nulled, so calls on the
		// view after close fail.
		index.getNotifier().detach(filter);
		filter.getNotifier().detach(this);
		index = null;
		filter = null;
		recList = null;
		table.releaseView(this);
	}

	/**
	 * Set the current record to the first record in the view.
	 */
	public T goTop()
	{
		synchronized (table)
		{
			if (!loaded)
				loadOnDemand();
			curPos = 0;
			return checkPosition();
		}
	}

	/**
	 * Set the current record to the last position in the view
	 */
	public T goBottom()
	{
		synchronized (table)
		{
			if (!loaded)
				loadOnDemand();
			curPos = recList.size() - 1;
			return checkPosition();
		}
	}

	/**
	 * Set to a given position
	 */
	public T goTo(int pos)
	{
		synchronized (table)
		{
			if (!loaded)
				loadOnDemand();
			curPos = pos;
			return checkPosition();
		}
	}

	/**
	 * Set position to matching ID.
	 * Important: You must only use this on editable views on the
	 * main index (0) since a sorted view based on a multi-link field
	 * sorted by reference could have multiple entries for a record with
	 * multiple links to some referenced record.
	 */
	public T gotoID(long id)
	{
		synchronized (table)
		{
			if (!loaded)
				loadOnDemand();
			// Binary search by record id. It assumes the main index keeps recList in ascending id
			// order, or descending when reversed.
			if (indexID != 0)
				throw new IllegalStateException("gotoID only valid on main index");

			int first = 0;
			int last = recList.size() - 1;

			while (first <= last)
			{
				curPos = (first + last) / 2;
				curOrg = recList.get(curPos);

				if (curOrg.id == id)
					return checkPosition();

				if (reverseOrder)
				{
					if (id > curOrg.id)
						last = curPos - 1;
					else
						first = curPos + 1;
				}
				else
				{
					if (id < curOrg.id)
						last = curPos - 1;
					else
						first = curPos + 1;
				}
			}

			// No match: checkPosition turns -1 into a null result with eof set, even though the
			// loop left curOrg on the last probed record.
			curPos = -1;
			return checkPosition();
		}
	}

	/**
	 * Get the current position
	 */
	public int getPosition()
	{
		if (!loaded)
			loadOnDemand();
		return curPos;
	}

	@Override
	public DataNotifier getNotifier()
	{
		return notifier;
	}

	/**
	 * Skips a number of records
	 */
	public T skip(int steps)
	{
		// This does not load on demand; it expects a prior goTop, goTo or find.
		synchronized (table)
		{
			curPos += steps;
			return checkPosition();
		}
	}

	/**
	 * Skips a single record
	 */
	public T skip()
	{
		return skip(1);
	}

	/**
	 * Returns true if skip reached the end of the view
	 */
	public boolean eof()
	{
		if (!loaded)
			loadOnDemand();
		return eof;
	}

	/**
	 * Syncs curOrg, curRec and eof with curPos. Any out-of-range position, e.g. -1 or size(),
	 * becomes -1 with eof true and null records.
	 */
	private T checkPosition()
	{
		if (curPos >= 0 && curPos < recList.size())
		{
			curOrg = recList.get(curPos);
			// Important: Copy to create a view record (unless its read-only)
			// curRec() must be called to get back the view record, while
			// curOrg will point to the original table record.
			// This prevents changes to field data, but update() can still be called
			// to update the record directly.
			// However, update() also doesn't work on read-only views.
			if (curOrg != lastOrg || curRec == null)
			{
				if (readOnly)
				{
					curRec = curOrg;
					curRec.setEditView(this);
				}
				else
				{
					curRec = (T)curOrg.copyForView(this);
				}
				lastOrg = curOrg;
			}
			eof = false;
		}
		else
		{
			curPos = -1;
			curOrg = null;
			curRec = null;
			eof = true;
		}
		return curRec;
	}

	private void rebuild(Record target, int pos)
	{
		if (Log.log(4))
			Log.log(4, "Rebuilding View "+table.getViewName() + "/" +
				((AbstractIndex)index).sortedBy() );
		if (!table.isLoaded())
			table.loadOnDemand(true); // on-demand only
		filter.apply(index, recList);
		loaded = true;
		if (reverseOrder)
			reverse();
		// The list is reversed before positioning, so pos and target refer to the final display
		// order.
		curPos = pos;
		getNotifier().notify(ALL, 0); // view indexed
		checkPosition();
		if (target != null)
		{
			// The old selection is found again by object identity in the rebuilt list. If the
			// filter dropped it, the position becomes -1 and SELECT reports -1.
			curPos = recList.indexOf(target);
			checkPosition();
			if (curPos >= 0)
				getNotifier().notify(SELECT, curPos); // after change
			else
				getNotifier().notify(SELECT, -1);
		}
		else
			getNotifier().notify(SELECT, -1);
	}

	/**
	 * Returns the current record
	 */
	public T current()
	{
		return curRec;
	}

	/**
	 * Add a new record to the table. This method creates a new
	 * record. You must assign any initial data, then call add()
	 * on the new record.
	 */
	public T create()
	{
		if (readOnly)
			throw new IllegalStateException("create: View is read-only");
		if (!loaded)
			loadOnDemand();
		// The record is not yet in the table. Marking this view as its editor makes the ADD
		// notification select it after rebuild.
		T rec = table.getHeader().copyPrototype();
		rec.setEditView(this);
		return rec;
	}

	/**
	 * This event is called when something happens to the
	 * data store. All required actions must be made here...
	 */
	@Override
	public void onNotify(int event, Record rec, Record prev, int index)
	{
		switch (event)
		{
		case ADD: // record added
			add(rec);
			break;

		case DELETE: // record deleted
			delete(prev);
			break;

		case EDIT: // record updated
			update(rec, prev, index);
			break;

		case ALL: // index rebuilt
			rebuild(curOrg, -1);
			break;
		}
		// This is set for every event, including ones the switch ignores.
		changed = true; // always mark changed
	}

	private void add(Record rec)
	{
		if (!loaded)
			loadOnDemand();
		// A record added through this view becomes the current one. Otherwise the current
		// selection is kept.
		if (rec.isEditView(this))
			rebuild(rec, -1);
		else
			rebuild(curOrg, -1);
	}

	private void delete(Record prev)
	{
		if (!loaded)
			throw new IllegalStateException("on demand view not loaded");

		// Entries after the removed one shift down by one. With curPos 5, deleting pos 3 or pos 5
		// leaves curPos 4.
		int pos = recList.indexOf(prev);
		recList.remove(pos); // remove record from recordset
		if (curPos >= pos)
			curPos--; // adjust the current position

		getNotifier().notify(DELETE, pos);
		getNotifier().notify(SELECT, pos);
	}

	private void update(Record rec, Record prev, int index)
	{
		// An unloaded view ignores edits; its first access rebuilds from the index anyway.
		if (!loaded)
			return;
		if (index > 0)
			fullUpdate(rec); // index is changed - rebuild
		else
		{
			if (Log.log(4))
				Log.log(4, "Updating record "+rec.id+" in View " + table.getViewName());
			int pos;

			// When the edited record is the current one, its position is reused without a linear
			// indexOf scan.
			if (curOrg == prev)
				pos = curPos;
			else
				pos = recList.indexOf(prev);

			if (pos >= 0)
			{
			 ((ArrayList)recList).set(pos, rec);
				// Only when the edit came through this view does it re-select the record. The new
				// rec differs from lastOrg, so checkPosition makes a fresh view copy.
				if (curOrg == prev && rec.isEditView(this))
				{
					curPos = pos;
					checkPosition();
				}
				getNotifier().notify(EDIT, pos);
				getNotifier().notify(SELECT, curPos);
			}
			else
				fullUpdate(rec);
		}
	}

	private void fullUpdate(Record rec) // for internal changes
	{
		if (rec.isEditView(this))
			rebuild(rec, -1);
		else
			rebuild(curOrg, -1);
	}

	/**
	 * Set/clear edit mode. If true, records in the view can be edited,
	 * otherwise they are read-only.
	 * Note that read-only views are faster than editable views
	 */
	public void setEditable(boolean editable)
	{
		if (editable && table.isReadOnly())
			throw new IllegalStateException("setEditable: Cannot edit view on read-only table");

		readOnly = !editable;
		lastOrg = null; // force rebuild
	}

	/**
	 * Changes the current index
	 */
	public void setIndex(int idx)
	{
		setIndex(idx, false);
	}

	/**
	 * Changes the current index defining sort order
	 */
	public void setIndex(int idx, boolean reverseIdx)
	{
		synchronized (table)
		{
			// Rebuilds only when the index or direction actually changes. The filter is moved to
			// the new index's notifier first, so it keeps receiving events.
			if (idx != indexID || reverseOrder != reverseIdx)
			{
				if (idx != indexID)
				{
					index.getNotifier().detach(filter);
					index = table.getIndex(idx);
					index.getNotifier().attach(filter);
					indexID = idx;
				}
				reverseOrder = reverseIdx;
				rebuild(curOrg, -1);
			}
		}
	}

	/**
	 * Changes the current index using a field name
	 */
	public void setIndex(String fieldName)
	{
		setIndex(fieldName, false);
	}

	/**
	 * Changes the current sort index using a field name
	 */
	public void setIndex(String fieldName, boolean reverseIdx)
	{
		int idx = table.findIndexFor(fieldName);
		if (idx >= 0)
			setIndex(idx, reverseIdx);
		else
			throw new IllegalArgumentException("No index sorted by "+fieldName);
	}

	/**
	 * Get the current index
	 */
	public int getIndex()
	{
		return indexID;
	}

	/**
	 * Sets an exclusive string filter condition on the given field.
	 */
	public void setFilter(String name, String val)
	{
		synchronized (table)
		{
			// The old conditions are cleared and the new one added while filter updates are off.
			// Updates are switched back on only after the new condition is in place.
			enableFilterUpdate(false);
			filter.clear();
			filter.addCondition(new ConditionString(table.getHeader().getField(name),
				Condition.EQUAL, val, false));
			enableFilterUpdate(true);
		}
	}

	/**
	 * Sets an exclusive number filter condition on the given field.
	 */
	public void setFilter(String name, long val)
	{
		synchronized (table)
		{
			enableFilterUpdate(false);
			filter.clear();
			filter.addCondition(new ConditionNumeric(table.getHeader().getField(name),
				Condition.EQUAL, val));
			enableFilterUpdate(true);
		}
	}

	/**
	 * Sets an exclusive boolean filter condition on the given field.
	 */
	public void setFilter(String name, boolean val)
	{
		synchronized (table)
		{
			enableFilterUpdate(false);
			filter.clear();
			filter.addCondition(new ConditionBoolean(table.getHeader().getField(name),
				val));
			enableFilterUpdate(true);
		}
	}

	/**
	 * Adds a string filter condition on the given field
	 */
	public void addFilter(String name, int cond, String val, boolean noCase)
	{
		synchronized (table)
		{
			filter.addCondition(new ConditionString(table.getHeader().getField(name),
				cond, val, noCase));
		}
	}

	/**
	 * Adds a string filter condition on the given field.
	 */
	public void addFilter(String name, String val)
	{
		synchronized (table)
		{
			filter.addCondition(new ConditionString(table.getHeader().getField(name),
				Condition.EQUAL, val, false));
		}
	}

	/**
	 * Adds a number filter condition on the given field
	 */
	public void addFilter(String name, int cond, long val)
	{
		synchronized (table)
		{
			FieldBase f = table.getHeader().getField(name);
			if (f instanceof FieldBits)
				filter.addCondition(new ConditionBits(f, cond, val));
			else
				filter.addCondition(new ConditionNumeric(f, cond, val));
		}
	}

	/**
	 * Adds a number filter condition on the given field
	 */
	public void addFilter(String name, long val)
	{
		synchronized (table)
		{
			filter.addCondition(new ConditionNumeric(table.getHeader().getField(name),
				Condition.EQUAL, val));
		}
	}

	/**
	 * Adds a boolean filter condition on the given field
	 */
	public void addFilter(String name, boolean val)
	{
		synchronized (table)
		{
			filter.addCondition(new ConditionBoolean(table.getHeader().getField(name),
				val));
		}
	}

	/**
	 * Adds a already created filter condition
	 */
	public void addFilter(Condition cond)
	{
		synchronized (table)
		{
			filter.addCondition(cond);
		}
	}

	/**
	 * Empties the filter
	 */
	public void clearFilter()
	{
		synchronized (table)
		{
			filter.clear();
		}
	}

	/**
	 * Deletes the last added filtering
	 */
	public void undoFilter()
	{
		synchronized (table)
		{
			filter.undoCondition();
		}
	}

	/**
	 * Returns the number of filter conditions
	 */
	public int getFilterCount()
	{
		return filter.size();
	}

	/**
	 * Returns true if the view is filtered
	 */
	public boolean isFiltered()
	{
		return !filter.isEmpty();
	}

	/**
	 * Set the sort order
	 */
	public void setReverse(boolean rev)
	{
		synchronized (table)
		{
			if (reverseOrder == rev)
				return;
			reverseOrder = rev;
			reverse();
		}
	}

	public boolean isReverse()
	{
		return reverseOrder;
	}

	private void reverse() // less memory-intense than rebuild
	{
		T lastRec = curOrg;
		ArrayList<T> oldRecs = recList;
		recList = new ArrayList<T>(oldRecs.size());

		// Walks the old list backwards and tracks where curOrg lands. With 10 records and curPos
		// 2, curPos becomes 7. The cached copy stays valid because the record is unchanged.
		for (int i = oldRecs.size() - 1; i >= 0; i--)
		{
			T rec = oldRecs.get(i);
			if (rec == lastRec)
				curPos = recList.size();
			recList.add(rec);
		}
	}

	/**
	 * Returns the number of records in the view
	 */
	public int size()
	{
		if (!loaded)
			loadOnDemand();
		return recList.size();
	}

	/**
	 * Searches the view for a numeric field and value.
	 * The value matches if the field matches the condition
	 * with this value.
	 */
	public T find(String field, int cond, long val)
	{
		lastSearch = new ConditionNumeric(table.getHeader().getField(field),
			cond, val);

		return findSequential(lastSearch, false);
	}

	/**
	 * Searches the view for a string field and value.
	 * The value matches if the field matches the condition
	 * with this value.
	 */
	public T find(String field, int cond, String val, boolean noCase)
	{
		lastSearch = new ConditionString(table.getHeader().getField(field),
			cond, val, noCase);

		return findSequential(lastSearch, false);
	}

	/**
	 * Searches for the first record in the view where the value
	 * of the matching field is identical to a numeric value
	 */
	public T find(String field, long val)
	{
		// Binary search is used only when the current index sorts by this field. Otherwise the
		// search is a linear scan.
		if ( ((AbstractIndex)index).sortedBy().equals(field))
		{
			lastSearch = new ConditionNumeric(table.getHeader().getField(field),
				Condition.EQUAL, val);
			return findBinary(lastSearch);
		}
		else
			return find(field, Condition.EQUAL, val);
	}

	/**
	 * Searches for the first record in the view where the value
	 * of the matching field is identical to a string value
	 */
	public T find(String field, String val)
	{
		if ( ((AbstractIndex)index).sortedBy().equals(field))
		{
			lastSearch = new ConditionString(table.getHeader().getField(field),
				Condition.EQUAL, val, false);
			return findBinary(lastSearch);
		}
		else
			return find(field, Condition.EQUAL, val, false);
	}

	/**
	 * Searches for the next occurance of the last find request.
	 */
	public T findNext()
	{
		if (lastSearch != null)
			return findSequential(lastSearch, true);
		return null;
	}

	private T findBinary(Condition cond)
	{
		if (!loaded)
			loadOnDemand();
		synchronized (table)
		{
			curPos = -1;
			int first = 0;
			int last = recList.size() - 1;

			try
			{
				while (first <= last)
				{
					int searchPos = (first + last) / 2;

					T rec = recList.get(searchPos);
					int res = cond.compareTo(rec);
					if (reverseOrder)
						res = -res;

					if (res == 0)
					{
						// found matching record
						// Go back to first matching record
						// so iterators don't miss any
						while (searchPos > 0)
						{
							if (cond.compareTo(recList.get(searchPos - 1)) != 0)
								break;
							searchPos--;
						}
						curPos = searchPos;
						break;
					}
					else
					{
						if (res < 0)
							last = searchPos - 1;
						else //  res > 0
							first = searchPos + 1;
					}
				}

			}
			catch (Exception ex)
			{
				Log.fileLog("searching view (binary)", ex);
			}
		}
		return checkPosition();
	}

	/**
	 * With next set, the scan resumes after curPos. A failed search leaves curPos at -1, so
	 * findNext then restarts at 0.
	 */
	private T findSequential(Condition cond, boolean next)
	{
		if (!loaded)
			loadOnDemand();
		synchronized (table)
		{
			int searchPos;
			if (next)
				searchPos = curPos + 1;
			else
				searchPos = 0;
			// curPos stays -1 unless a match is found, so an exception thrown by a condition
			// yields a null result.
			curPos = -1;

			try
			{
				while (searchPos < recList.size())
				{
					if (cond.matches(recList.get(searchPos)))
					{
						curPos = searchPos;
						break;
					}
					searchPos++;
				}

			}
			catch (Exception ex)
			{
				Log.fileLog("searching view", ex);
			}
		}
		return checkPosition();
	}

	public RecordIterator<T> iterator(int indexID, String field, long val)
	{
		// This changes the view's own index as a side effect. The view stays positioned wherever
		// the last search left it.
		setIndex(indexID);
		if ( !((AbstractIndex)index).sortedBy().equals(field))
		{
			Log.error("Index "+indexID+" is not sorted by "+field);
			return null;
		}
		ArrayList<T> hits = new ArrayList<T>();
		T hit = find(field, val);
		while (hit != null)
		{
			hits.add(hit);
			// findSequential scans the whole rest of the view, so later matches are collected even
			// if they are not adjacent.
			hit = findSequential(lastSearch, true);
		}
		return new RecordIterator<T>(hits);
	}

	/**
	 * Returns the multi-link id for the given multi-link field and record id.
	 *	@param field The MultiLink field
	 * @param id the record id
	 */
	public long getMultiLinkID(String field, long id, Table tbl)
	{
		return ((FieldMultiLink)getTable().getHeader().getField(field)).getMultiLinkID(id, tbl);
	}

	/**
	 * Dumps the view data in the console (for debugging)
	 */
	public void dump()
	{
		System.out.println("Dumping view on "+table.getViewName());

		T r = goTop();
		while (!eof())
		{
			// loadDelayed is called before printing so that toString sees complete field data.
			r.loadDelayed(); // make the record valid
			System.out.println(r.toString() );
			r = skip();
		}

		System.out.println("Finished - "+size()+" records");
	}

	@Override
	public Collection<T> getData()
	{
		if (!loaded)
			loadOnDemand();
		return recList;
	}

	@Override
	public String getDescription()
	{
		return null;
	}

	public void setChanged(boolean set)
	{
		changed = set;
	}

	public boolean isChanged()
	{
		return changed;
	}

	public T getRecord(int idx)
	{
		return recList.get(idx);
	}

	public Table<T> getTable()
	{
		return table;
	}

	public Filter<T> getFilter()
	{
		return filter;
	}

    /**
     * Applies a record modifier to all records in the table
     */
    public void apply(RecordModifier<T> worker)
    {
        // Walks the table's access view, not this view, so filters and sort order here do not
        // limit which records are visited.
        if (!loaded)
            loadOnDemand();

        View<T> applierView = table.getAccessView();
        boolean canUpdate = !readOnly && !worker.isReadOnly();

        // With notifications off, each update does not trigger a rebuild of attached views; they
        // are switched back on after the loop.
        if (canUpdate)
        	table.enableNotification(false); // -begin- autolock on multiple updates

		T rec = applierView.goTop();
		while (!applierView.eof())
		{
			apply(rec, worker, canUpdate);
		    rec = applierView.skip();
		}

		if (canUpdate)
			table.enableNotification(true); // -end- autolock
    }
    
    /**
     * Returns the updated record's id, or 0 when the worker returned null or updates are not
     * allowed.
     */
    private long apply(T rec, RecordModifier<T> worker, boolean canUpdate)
    {
    	if (!loaded)
    		loadOnDemand();  	
		rec = worker.apply(rec);
		if (rec != null && canUpdate)
		{
			rec.update();
			return rec.id;
		}
		else
			return 0;    	
    }

    
    /**
     * Applies the record modifier to the given ids.
     * The ids are processed in the order in which they appear
     * in the array.
     * Returns an array with the updated ID for each given id, 0 where no update was made.
     */
    public long[] apply(RecordModifier<T> worker, long[] ids)
    {
        if (!loaded)
            loadOnDemand();

        View<T> applierView = table.getAccessView();
        long[] processedIDs = new long[ids.length];
        boolean canUpdate = !readOnly && !worker.isReadOnly();
        ArrayList<Key> keys = null;
		
		if (canUpdate)
        {
			keys = new ArrayList<Key>(ids.length);

			// gotoID on the access view requires it to be on index 0, otherwise it throws.
			for (long id : ids)
				keys.add(applierView.gotoID(id).getKey());
        }
		
        if (canUpdate)
			table.enableNotification(false); // -begin- autolock on multiple updates
		
		T rec = null;
		for (int i=0; i < ids.length; i++)
		{
			rec = applierView.gotoID(ids[i]);
			// Results line up with ids by position. Each entry is 0 where nothing was written.
			processedIDs[i] = apply(rec, worker, canUpdate);			
		}    
		
		if (canUpdate)
			table.enableNotification(true); // -end- autolock
		return processedIDs;
    }


	public void enableFilterUpdate(boolean on)
	{
		filter.enableUpdate(on);
	}
}
