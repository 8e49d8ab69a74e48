/*
 * Converts between Date and String, either with one shared default pattern that setDateFormat can
 * replace or with a pattern given on each call. Calls that use the shared formatter are
 * synchronized on the class, since a SimpleDateFormat keeps mutable state while it parses or
 * formats. Parse failures are printed and return null. Null or empty text returns null, and a null
 * Date formats to an empty string.
 */
package net.brirozo.bpm.action;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 通用工具类
 * 
 */
public class Util {


    /**
     * Holds the pattern text that getDateFormat reports, and only setDateFormat changes it,
     * together with formatter.
     */
    private static String dateFormat = "yyyy-MM-dd";
    
    /**
     * Shared parser and formatter for the default pattern, used by getDate(String) and
     * DateToString(Date).
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat(
            "yyyy-MM-dd");

    public Util() {

    }

    /**
     * A null or empty pattern leaves both fields unchanged. Any other pattern replaces the
     * formatter with a new instance rather than changing the old one.
     */
    public static synchronized void setDateFormat(String format)
    {
    	if(format == null || format.equals("") == true)
    	{
    		return;
    	}
    	dateFormat = format;
    	formatter = new SimpleDateFormat(
        format);
    }
    public static String getDateFormat()
    {
    	return dateFormat;
    }

    /**
     * Locked together with setDateFormat, so a parse cannot see a half-swapped formatter.
     */
    public static synchronized Date getDate(String date) {
        try {
            if (date == null || date.equals(""))
                return null;
            return formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
    public static Date getDate(String date,String formatStr) 
    {
         try {
             if (date == null || date.equals(""))
                 return null;
             // A new formatter is built on every call, so this overload needs no lock.
             SimpleDateFormat myformatter = new SimpleDateFormat(
                 formatStr);            
             return myformatter.parse(date);
         } catch (ParseException e) {
             e.printStackTrace();
         }
         return null;
     }
  
    public static String DateToString(java.util.Date date,String formatStr) {
        if (date == null)
            return "";
        SimpleDateFormat myformatter = new SimpleDateFormat(
        formatStr);        
        return myformatter.format(date);
        
    }
    public static synchronized String DateToString(java.util.Date date) {
        if (date == null)
            return "";
        
        return formatter.format(date);
        
    }
}
