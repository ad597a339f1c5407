package nop.ndsc.view;

import nop.ndsc.Record;

/**
 * Filter implements this to forward only those notifications whose records pass its conditions.
 * ALL arrives with both records null.
 */
public interface DataSink {

    /**
     * Process a notification event about
     * data changes. The respective event
     * is provided along with the up to two
     * Records effected (if any). If the operation
     * is object specific, at most two records
     * will be given as args, anyway an
     * action flag is always provided.
     * @param action one of add,delete,edit,all
     * @param target the current version of the record, or null
     * @param original the original version of the record, or null
     * @param wanted hint to the rest of the reactors sequence, or 0
     */
    void onNotify(int action, Record target, Record original, int wanted);

}
