package nop.ndsc.data;

import java.util.Calendar;
import java.util.Date;

import nop.NopUtil;

/**
 * The data representation of a time.
 */
public class LTime implements DataObject {

    /** The integer value. */
    private long value;

    /** A flag whether seconds are used. */
    private boolean seconds;

    /**
     * A buffer for formatting.
     */
    protected static StringBuffer formatBuf=new StringBuffer();

    /**
     * Creates a new Time instance.
     * @param secs A flag whether seconds are used.
     */
    public LTime(boolean secs) {
        value=0;
        seconds=secs;
    }

    /**
     * Creates a new Time instance. This is just like the constructor
     * having <code>false</code> as an argument.
     */
    public LTime() {
        this(false);
    }

    /**
     * Is the current value empty?
     * @return <code>True</code> if this is an empty value.
     */
    public boolean isEmpty() {
        // value holds seconds since midnight; 0 means empty, so 00:00 also counts as empty.
        return value<=0;
    }

    /**
     * Retrieve the value.
     * @return A numeric value containing a time. Will return a value even
     * if this instance is invalid.
     */
    public long getID() {
        return value;
    }

    /**
     * Set the value.
     * @param time The time to set.
     */
    public void set(LTime time) {
        value=time.value;
    }
    /**
     * Set the value.
     * @param val An integer value containing a time.
     */
    public void set(long val) {
        value=val;
    }

    /**
     * Set the value.
     * @param s The time to scan as a String. In the format hh:mm if seconds
     * are disabled, hh:mm:ss otherwise.
     * @exception IllegalArgumentException
     */
    public void set(String s) {
        int pos1, pos2, part;
        boolean invalid=false;
        // A failed parse restores this previous value.
        long old=value;

        if ((s==null) || (s.length()<1)) {
            value=0;
            return;
        }

        try {
            pos1=s.indexOf(':');

            // Without a colon, the whole string is the hour; "14" means 14:00.
            if (pos1<0) {
                pos1=s.length();
            }

            value=Integer.parseInt(s.substring(0, pos1).trim())*3600;
            pos2=s.lastIndexOf(':');

            // With one colon, the minutes run to the end of the string. With seconds off,
            // "14:30:15" reads the minutes between the first and last colon and drops the seconds.
            if (pos2>0) {
                if (pos2==pos1) {
                    pos2=s.length();
                }

                part=Integer.parseInt(s.substring(pos1+1, pos2).trim());

                // Minutes of 60 or more make the input invalid.
                if (part<60) {
                    value+=part*60;
                } else {
                    invalid=true;
                }

                if (!invalid && seconds && (pos2+1<s.length())) {
                    part=Integer.parseInt(s.substring(pos2+1).trim());

                    if (part<60) {
                        value+=part;
                    } else {
                        invalid=true;
                    }
                }
            }

            // isValid rejects hours of 24 and more.
            if (invalid || !isValid()) {
                throw new IllegalArgumentException();
            }
        } catch (Exception ex) {
            value=old;
            throw new IllegalArgumentException("Invalid time value "+s);
        }
    }

    /**
     * Is the time valid?
     * @return <code>True</code> if the value is within range of a day.
     */
    public boolean isValid() {
        // value/3600 is the hour, so 24:00 and later fail.
        return (value/3600)<24;
    }

    /**
     * Create a copy of this instance.
     * @return The cloned instance.
     * @throw CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Retrieve the time string.
     * @return The integer value converted to a string representing the time.
     */
    public String get() {
        StringBuffer formatBuf=new StringBuffer(); // per call: get() may run in several threads
        // E.g. 52215 prints as "14:30", or "14:30:15" with seconds.
        formatBuf.append(NopUtil.formatInt(value/3600, 2));
        formatBuf.append(":");
        formatBuf.append(NopUtil.formatInt((value/60)%60, 2));

        if (seconds) {
            formatBuf.append(":");
            formatBuf.append(NopUtil.formatInt(value%60, 2));
        }

        return formatBuf.toString();
    }

    /**
     * Print the time.
     * @return The time string.
     */
    public String toString() {
        return get();
    }

    /**
     * Set the value.
     * @param date The time to set. All values are ignored except for the hour
     * and minute (and second if seconds are used), which will be extracted.
     */
    public void set(Date date) {
        Calendar cal=Calendar.getInstance();
        cal.setTime(date);
        set(cal);
    }

    /**
     * Set the time from a Calendar instance.
     * @param cal The calendar whose time entries will be used.
     */
    private void set(Calendar cal) {

        value=cal.get(Calendar.HOUR_OF_DAY)*3600+
              cal.get(Calendar.MINUTE)*60;

        // Seconds are added only when enabled, matching get().
        if (seconds) {
            value+=cal.get(Calendar.SECOND);
        }
    }
}
