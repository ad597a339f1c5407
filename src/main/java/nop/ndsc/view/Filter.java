/*
 * Combines a list of conditions with logical AND. It acts both as a store whose sinks are told
 * when the condition set changes and as a sink that forwards only the notifications touching
 * matching records. apply copies matching records out of another store, and getDescription renders
 * the conditions as HTML.
 */
package nop.ndsc.view;

import java.util.ArrayList;
import java.util.Collection;

import nop.Log;
import nop.ndsc.Record;
import nop.ndsc.View;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.Header;

public class Filter<T extends Record> implements DataStore<T>, DataSink {

    private ArrayList<Condition> condition;
    /**
     * While true, every change to the condition list sends an ALL notification; enableUpdate(true)
     * also sends one at once.
     */
    private boolean autoUpdate;
    private DataNotifier notifier;

    public Filter() {
        condition = new ArrayList<>();
        autoUpdate = true;
        notifier = new NotificationManager();
    }

    public void addCondition(Condition cond) {
        condition.add(cond);
        if (autoUpdate) {
            getNotifier().notify(ALL, 0);
        }
    }

    public void undoCondition() {
        // Removes the most recently added condition. On an empty list, remove(-1) throws
        // IndexOutOfBoundsException.
        condition.remove(condition.size() - 1);
        if (autoUpdate) {
            getNotifier().notify(ALL, 0);
        }
    }

    public int size() {
        return condition.size();
    }

    public void clear() {
        // Returns early when the list is already empty, so no ALL notification is sent.
        if (condition.isEmpty()) {
            return;
        }
        condition.clear();
        if (autoUpdate) {
            getNotifier().notify(ALL, 0);
        }
    }

    public void enableUpdate(boolean on) {
        autoUpdate = on;
        if (autoUpdate) {
            getNotifier().notify(ALL, 0);
        }
    }

    public boolean isEmpty() {
        return condition.isEmpty();
    }

    /**
     * Apply the filter to the source, assure the destination
     * holds only matching records. Empty filter yields all records.
     * @param idx the list of records to check against for inclusion
     * @param dest the list to be filled with matching records
     */
    public void apply(DataStore<T> idx, ArrayList<T> dest) {
        // dest is cleared first, so it holds only this call's results. With no conditions, every
        // record of idx is copied.
        dest.clear();
        if (condition.isEmpty()) {
            for (T rec : idx.getData()) {
                dest.add(rec);
            }
        } else {
            for (T rec : idx.getData()) {
                if (matches(rec)) {
                    dest.add(rec);
                }
            }
        }
    }

    /**
     * Every condition must match, and the first failing one ends the check. If a condition throws,
     * the error is logged and the record counts as matching.
     */
    public boolean matches(Record rec) {
        try {
            for (Condition cond : condition) {
                if (!cond.matches(rec)) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            Log.fileLog("Error in filter condition ", ex);
            return true;
        }
    }

    @Override
    public Collection<T> getData() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void onNotify(int action, Record target, Record original, int wanted) {
        switch (action) {
            case ADD:
            case DELETE:
                // Additions and deletions pass only when the record itself matches.
                if (!matches(target)) {
                    Log.fileLog(4, "Notification filtered");
                    return;
                }
                break;
            case EDIT:
                // An edit passes if either version matches, so sinks also learn about records
                // entering or leaving the filtered set. ALL, SELECT and any other action pass
                // unchecked.
                if (!matches(target) && !matches(original)) {
                    Log.fileLog(4, "Notification filtered");
                    return;
                }
        }
        Log.fileLog(4, "Notification passed filter");
        getNotifier().notify(action, target, original, wanted);
    }

    @Override
    public DataNotifier getNotifier() {
        return notifier;
    }

    public ArrayList<Condition> getConditions() {
        // Returns the live list, so changes made through it bypass the ALL notification.
        return condition;
    }

    public String getDescription(View view) {
       Header head = view.getTable().getHeader();
       // A copy of the table's prototype serves as a scratch record, because describe may write
       // condition values into it for rendering.
       Record rec = head.getProtoType().copy();
       StringBuilder desc = new StringBuilder("<html>");

       for (int i = 0; i < condition.size(); i++) {
           Condition cond = condition.get(i);
           // The header field is looked up by the accessor's name. Each condition is followed by "
           // und<br>" except the last.
           FieldBase field = head.getField(cond.accessor.getName());
           desc.append(field.getViewName());
           desc.append(" ");
           try {
               cond.describe(desc, field, rec);
           } catch (IllegalAccessException e) {
               desc.append("<error>");
           }
           if (i + 1 < condition.size()) {
                desc.append(" und<br>");
           }
       }
       desc.append("</html>");
       return desc.toString();
    }
}
