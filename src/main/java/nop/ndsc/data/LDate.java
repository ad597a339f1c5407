package nop.ndsc.data;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import nop.NopUtil;
import nop.gui.Lang;
import nop.ndsc.NDSC;

/**
 * The data representation of a date.
 */
public class LDate implements DataObject {

    /** The integer value (containing a date). */
    private long value;

    /** Flag whether the year is printed in short form (98 instead of 1998). */
    boolean shortYear;

    /**
     * A buffer for formatting.
     */
    protected static StringBuffer formatBuf=new StringBuffer();

    /**
     * Creates a new Date instance.
     */
    public LDate() {
        // 0 is the empty date.
        value=0;
        shortYear=false;
    }

    /**
     * Creates a new Date instance. Allows for short output of years.
     * @param shortYear Whether the year is printed in short form (98).
     */
    public LDate(boolean shortYear) {
        value=0;
        this.shortYear=shortYear;
    }

    /**
     * Retrieve the value.
     * @return A numeric value containing a date. Must be valid. The
     * representation YYYYMMDD is used.
     */
    public long getID() {
        return value;
    }

    /**
     * Set the value.
     * @param val The integer value. Must be given as a numeric value
     * containing a date. Must be valid. The representation YYYYMMDD is used.
     */
    public void set(long val) {
        value=val;
    }

    /**
     * Set the value.
     * @param date The date to set.
     */
    public void set(LDate date) {
        value=date.value;
    }

    /**
     * Set the value. Date must be a valid date.
     * @param s The date string to scan. In dd.mm.yyyy format, optionally
     * with short years. If the year part is missing, it is set to the
     * current year.
     * @exception IllegalArgumentException
     */
    public void set(String s) {
        int pos1, pos2;
        long year;

        // A null or empty string clears the date instead of failing.
        if ((s==null) || (s.length()<1)) {
            value=0;
            return;
        }

        pos1=s.indexOf('.');
        pos2=s.lastIndexOf('.');

        // With one dot, the month runs to the end of the string and the current year is used; e.g.
        // "5.3" is day 5, month 3. With no dot, substring(0, -1) throws and the input is reported
        // as invalid.
        if ((pos2==pos1) || (pos2<0)) {
            pos2=s.length();
        }

        try {
            // The date is built as YYYYMMDD: day + month*100 + year*10000; e.g. "5.3.1998" gives
            // 19980305.
            value=Long.parseLong(s.substring(0, pos1));
            value+=Long.parseLong(s.substring(pos1+1, pos2))*100;

            // A trailing dot with nothing after it, as in "5.3.", also takes the current year.
            if (pos2+1<s.length()) {
                year=Long.parseLong(s.substring(pos2+1).trim());

                // Two-digit years go to 20xx unless that lies more than 20 years past the current
                // year. With a current year of 2030, "98" gives 1998 and "45" gives 2045.
                if (year<100) {
                    year+=2000;
                    // The current date is divided by 10000 to take its year, so it is read as
                    // YYYYMMDD.
                    if (year>NDSC.getCurrentDate()/10000+20) { // short form of the last century (98)
                        year-=100;
                    }
                }

                value+=year*10000;
            } else {
                year=NDSC.getCurrentDate()/10000;
                value+=year*10000;
            }

            // This rejects dates that the lenient calendar would roll over, such as 31.2.
            if (!isValid()) {
                throw new IllegalArgumentException();
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid date value "+s);
        }
    }

    /**
     * Set the value using a calendar instance.
     * @param cal The calendar instance from which to copy the date.
     */
    public void set(Calendar cal) {
        // Calendar.MONTH is 0-based, hence the +1.
        value=cal.get(Calendar.DAY_OF_MONTH)+
              (cal.get(Calendar.MONTH)+1)*100+
              cal.get(Calendar.YEAR)*10000;
    }

    /**
     * Empty value?
     * @result <code>True</code> if no data is in this instance.
     */
    public boolean isEmpty() {
        return value==0;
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
     * Is the date valid?
     * @result <code>True</code> if the value is valid.
     */
    public boolean isValid() {
        // GregorianCalendar is lenient, so day 31 of month 2 rolls into month 3. Comparing the
        // stored day with the calendar's day detects that. The month range is checked separately
        // because month 13 would also roll.
        Calendar cal=getCalendar();
        long month=(value%10000)/100;

        return (cal!=null) &&
               (month>0) &&
               (month<13) &&
               (value%100>0) &&
               (value%100==cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Retrieve the data value. Date is in dd.mm.yyyy format.
     * @result The data value. The value is presented as a String and not
     * localized.
     */
    public String get() {
        long val;

        if (value>0) {
            val=value;
            StringBuffer formatBuf=new StringBuffer(); // per call: get() may run in several threads
            formatBuf.append(NopUtil.formatInt(val%100, 2));
            formatBuf.append(".");
            val/=100;
            formatBuf.append(NopUtil.formatInt(val%100, 2));
            formatBuf.append(".");

            // The short year is the last two digits, unpadded; 2005 prints as "5".
            if (shortYear) {
                formatBuf.append((val/100)%100);
            } else {
                formatBuf.append(val/100);
            }

            return formatBuf.toString();
        }

        // 0 and negative values print as "".
        return "";
    }

    /**
     * Retrieve the calendar instance for this date.
     * @return The date as as Calendar instance.
     */
    public Calendar getCalendar() {

        if (value<=0) {
            return null;
        }

        // The month is decremented because Calendar months are 0-based.
        return new GregorianCalendar((int)value/10000,
                                     ((int)(value/100)%100)-1, (int)value%100);
    }

    /** Day of the week names of the Gregorian calendar. */
    private final static String[] dayList=
        { Lang.translate("nop", "Calendar.sundayLong", "Sonntag"),
          Lang.translate("nop", "Calendar.mondayLong", "Montag"),
          Lang.translate("nop", "Calendar.tuesdayLong", "Dienstag"),
          Lang.translate("nop", "Calendar.wednesdayLong", "Mittwoch"),
          Lang.translate("nop", "Calendar.thursdayLong", "Donnerstag"),
          Lang.translate("nop", "Calendar.fridayLong", "Freitag"),
          Lang.translate("nop", "Calendar.saturdayLong", "Samstag")
        };

    /** Short names for the day of the week. */
    private final static String dayListShort[] =
        { Lang.translate("nop", "Calendar.sunday", "So"),
          Lang.translate("nop", "Calendar.monday", "Mo"),
          Lang.translate("nop", "Calendar.tuesday", "Di"),
          Lang.translate("nop", "Calendar.wednesday", "Mi"),
          Lang.translate("nop", "Calendar.thursday", "Do"),
          Lang.translate("nop", "Calendar.friday", "Fr"),
          Lang.translate("nop", "Calendar.saturday", "Sa")
        };

    /**
     * Retrieve the weekday name for this date.
     * @return The full weekday name for this time.
     */
    public String getWeekday() {
        Calendar cal=getCalendar();

        if (cal!=null) {
            // DAY_OF_WEEK runs from 1 for Sunday, and the lists start with Sunday.
            return dayList[cal.get(Calendar.DAY_OF_WEEK)-1];
        } else {
            return "";
        }
    }

    /**
     * Retrieve the short weekday name for this date.
     * @return The shortened weekday name.
     */
    public String getWeekdayShort() {
        Calendar cal=getCalendar();

        if (cal!=null) {
            return dayListShort[cal.get(Calendar.DAY_OF_WEEK)-1];
        } else {
            return "";
        }
    }

    /** Names of month of the Gregorian calendar. */
    private final static String[] monthList=
        { Lang.translate("nop", "Calendar.january", "Januar"),
          Lang.translate("nop", "Calendar.february", "Februar"),
          Lang.translate("nop", "Calendar.march", "März"),
          Lang.translate("nop", "Calendar.april", "April"),
          Lang.translate("nop", "Calendar.may", "Mai"),
          Lang.translate("nop", "Calendar.june", "Juni"),
          Lang.translate("nop", "Calendar.july", "Juli"),
          Lang.translate("nop", "Calendar.august", "August"),
          Lang.translate("nop", "Calendar.september", "September"),
          Lang.translate("nop", "Calendar.october", "Oktober"),
          Lang.translate("nop", "Calendar.november", "November"),
          Lang.translate("nop", "Calendar.december", "Dezember")
        };

    /**
     * Retrieve the month name for this date.
     * @return The month name or an empty String if this is an invalid instance.
     */
    public String getMonth() {

        if (value>0) {
            // Expects a month of 1..12; the list index is month-1.
            return monthList[(int)((value%10000)/100-1)];
        }

        return "";
    }

    /**
     * Retrieve the day of month for this date.
     * @return The day in the month.
     */
    public int getDay() {
        // Gives 0 for an empty date.
        return (int)value%100;
    }

    /**
     * Retrieve the year for this date.
     * @return The year.
     */
    public int getYear() {
        // Gives 0 for an empty date.
        return (int)value/10000;
    }

    /**
     * Set the value.
     * @param date The date to set. All values are ignored except for the day,
     * month and year, which will be extracted.
     */
    public void set(Date date) {
        // The date is read in the default time zone.
        Calendar cal=Calendar.getInstance();
        cal.setTime(date);
        set(cal);
    }

    /**
     * Print the date.
     * @result The value converted to an integer string.
     */
    public String toString() {
        // The raw YYYYMMDD number, e.g. 19980305, unlike get().
        return Long.toString(value);
    }
}
