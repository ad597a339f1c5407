/*
 * Interface for attaching and detaching DataSink listeners and for sending them change
 * notifications, with or without the affected records.
 */
package nop.ndsc.view;

import nop.ndsc.Record;

public interface DataNotifier {

    void attach(DataSink sink);

    void detach(DataSink sink);

    void notify(int action, Record target, Record original, int wanted);

    void notify(int action, int wanted);

    void setEnabled(boolean on);

}
