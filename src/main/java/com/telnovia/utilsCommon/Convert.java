/*
 * Converts between dates, strings, SQL timestamps and calendar fields, and shifts dates by whole
 * days in milliseconds. The current-time helpers take the instant from UtilsCommon.CurrentTime and
 * pass it through the shifting and formatting methods. The InArray variants chain a day shift, a
 * Calendar split and a string conversion. Formatting and parsing use the default time zone and
 * locale. Day shifts add fixed 24-hour days, so they ignore daylight-saving changes.
 */
package com.telnovia.utilsCommon;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Convert {

    public static String DateToString(Date date){
        // A new formatter on each call means no formatter instance is shared between threads; Z
        // writes the default zone's numeric offset, such as +0200.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); 
        return sdf.format(date);
    }
    
    public static String DateToStringSimpleFormat(Date date){
        // No zone is written, so the text reads as local time in the default zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
        return sdf.format(date);
    }
    
    public static String CurrentDate(){
        return DateToString(UtilsCommon.CurrentTime());
    }
    
    public static String CurrentDateSimpleFormat(){
        return DateToStringSimpleFormat(UtilsCommon.CurrentTime());
    }
    
    public static Date TimestampToDate(Timestamp timestamp){
        // getTime already includes the nanos field as whole milliseconds, so sub-millisecond
        // nanos are dropped.
        long time = timestamp.getTime();
        return new Date(time);
    }
    
    public static Date StringToDate(String dateAsString) throws ParseException {  
        return StringToDate(dateAsString, false);
    }            
                    
    /**
     * Tries each pattern in turn and returns the first successful parse; if every pattern fails,
     * rethrows the exception from the last one tried.
     */
    public static Date StringToDate(String dateAsString, boolean isGmtString) throws ParseException {    
        
        Date date = null; 
        ParseException ex = null;

        // Order matters: parse reads from the start and ignores trailing text. So the seconds
        // pattern comes before "yyyy-MM-dd HH:mm", or the seconds would be dropped.
        String[] formats =
        {
                "MMM d, yyyy", 
                "E MM dd kk:mm:ss z yyyy",
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "MM/dd/yyyy HH:mm:ss",
                "yyyy-MM-dd",
                "MM/dd/yyyy HH:mm",
                "MM/dd/yyyy",
                "EEE MMM dd kk:mm:ss z yyyy"
        };

        for (int i = 0; i < formats.length; i++) {
            SimpleDateFormat parser = new SimpleDateFormat(formats[i]);

            try {
                date = parser.parse(dateAsString);
                
                if (isGmtString)
                {
                    // Adds the default zone's offset at that instant, so in a zone two hours ahead
                    // of UTC a parsed 10:00 becomes 12:00.
                    date = new Date(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
                }
                return  date;
            } catch (ParseException e) {
                ex = e;
                continue;
            }
        }

        throw ex;     
    }
    
    public static String stackTraceToString(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : e.getStackTrace()) {
            sb.append(element.toString());
            sb.append("\n");
        }
        // Builds the message, a space, then one stack frame per line, each followed by a newline.
        return e.getMessage() + " " + sb.toString();
    }  
           
    public static boolean Time1LaterTime2(Date Time1, Date Time2){
        return Time1.getTime() > Time2.getTime(); 
    }

    public static boolean Time1LaterTime2PlusIntervalDays(Date Time1, Date Time2, int intervalDays){
        // The 1000L makes the product a long, so an interval of 2 days adds 172,800,000 ms without
        // int overflow.
        return Time1.getTime() > Time2.getTime() + intervalDays*1000L*3600*24; 
    }

    public static int TimeDifferenceDays(Date Time1, Date Time2){
        // Integer division truncates toward zero: a gap of 36 hours gives 1, and a gap of minus 36
        // hours gives -1.
        return (int)((Time1.getTime() - Time2.getTime())/(3600*24*1000));
    }
    
    public static Date NowMinusNDays(int days){
        Date dateOut = UtilsCommon.CurrentTime();
        // 24L keeps the multiplication in long; a negative days value moves the date forward
        // instead.
        long daysInMill = days * 24L * 60 * 60 * 1000;
        dateOut.setTime(dateOut.getTime()-daysInMill);
        return dateOut;
    }    
    
    public static Date DateMinusNDays(Date date, int days){
        long daysInMill = days * 24L * 60 * 60 * 1000;
        // Changes the caller's Date in place and returns that same object, so the argument is
        // altered too.
        date.setTime(date.getTime()-daysInMill);
        return date;
    }
    
    public static Date DatePlusNDays(Date date, int days){
        long daysInMill = days * 24L * 60 * 60 * 1000;
        date.setTime(date.getTime()+daysInMill);
        return date;
    }  
    
    public static String[] DateToStringArray(Date date){
        // Calendar.getInstance uses the default zone, so the fields come out as local time.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return CalendarDateToStringArray(cal);
    }
    
    public static String[] NowMinusNDaysInArray(int days){  
        Date dateOut = NowMinusNDays(days);
        return DateToStringArray(dateOut);
    }
    
    public static String[] NowPlusNDaysInArray(int days){
        Date dateOut = NowPlusNDays(days);
        return DateToStringArray(dateOut);
    }
    
    private static Date NowPlusNDays(int days){
        Date now = UtilsCommon.CurrentTime();
        return DatePlusNDays(now, days);
    }
    
    public static String[] DateMinusNDaysInArray(Date date, int days){  
        Date dateOut = DateMinusNDays(date, days);
        return DateToStringArray(dateOut);
    }    
    
    public static String[] DatePlusNDaysInArray(Date date, int days){  
        Date dateOut = DatePlusNDays(date, days);
        return DateToStringArray(dateOut);
    }    
    
    public static String[] CalendarDateToStringArray(Calendar cal){
        // The initial values are placeholders, and all six are overwritten below.
        String[] dateAsStrings = {"2014","1", "14","0","0","0"};
        dateAsStrings[0] = Integer.toString(cal.get(Calendar.YEAR));
        // Calendar.MONTH counts from zero, so March gives 2 and is stored as "3"; no field is
        // zero-padded, so day 5 stays "5".
        dateAsStrings[1] = Integer.toString(cal.get(Calendar.MONTH)+1);
        dateAsStrings[2] = Integer.toString(cal.get(Calendar.DAY_OF_MONTH)); 
        dateAsStrings[3] = Integer.toString(cal.get(Calendar.HOUR_OF_DAY)); 
        dateAsStrings[4]= Integer.toString(cal.get(Calendar.MINUTE));
        dateAsStrings[5]= Integer.toString(cal.get(Calendar.SECOND));
        return dateAsStrings;
    }
    
    public static ArrayList<String> StringArrayToList(String[] values){
        // A null array gives null, and an empty array gives an empty list.
        if (values == null){
            return null;
        }
        else {
            ArrayList<String> tmp = new ArrayList<String>();
            for (int i=0; i<values.length; i++){
                tmp.add(values[i]);
            }
            return tmp;
        }
    }
}
