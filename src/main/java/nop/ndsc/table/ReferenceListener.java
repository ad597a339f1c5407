package nop.ndsc.table;

import java.util.EventListener;

/** Listener which get informed if NDSC tables change */
public interface ReferenceListener extends EventListener
{
	/** Called if a target which is related to a source is copied
	 * @param originalId ID of the original target
	 * @param copyId ID of the copy of the original target */
	public void targetCopied( long originalId, long copyId );
	
	/** Called if a target which is related to a source is deleted.
	 * @param id ID of deleted target */
	public void targetRemoved( long id );
}
