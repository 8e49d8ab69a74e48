/*
 * Turns stored time strings into Date objects, reading an all-digit string as epoch milliseconds
 * and otherwise trying two strict date patterns in order. When nothing matches, it throws
 * ParseException.
 */
package net.brirozo.bpm.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间处理的公共方法
 */
public class TimeUtil {

    /**
     * fromString 依次尝试的日期格式
     */
    private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

    private TimeUtil() {
    }

    /**
     * 把流程定义XML中保存的时间字符串转换为日期。<br>
     * 支持 BPMProcess.toXML 写出的毫秒数(Date.getTime() 的值), 以及 "yyyy-MM-dd HH:mm:ss" 和
     * "yyyy-MM-dd" 格式的日期字符串。
     * 
     * @param str
     *        时间字符串
     * @return 对应的日期
     * @throws ParseException
     *         字符串为 null 或不是以上任何一种格式
     */
    public static Date fromString(String str) throws ParseException {
        if (str == null) {
            throw new ParseException("Date string is null", 0);
        }
        String value = str.trim();
        // Any string made only of digits, with an optional leading minus, is read as milliseconds,
        // so digit-only text is never tried against the patterns.
        if (value.matches("-?\\d+")) {
            try {
                return new Date(Long.parseLong(value));
            } catch (NumberFormatException e) {
                // Digit strings too long for a long make parseLong throw, and this is reported as
                // a ParseException.
                throw new ParseException("Date value out of range: " + str, 0);
            }
        }
        for (int i = 0; i < DATE_PATTERNS.length; i++) {
            // A fresh formatter is created on every call because SimpleDateFormat is not
            // thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERNS[i]);
            // With strict parsing, out-of-range fields such as month 13 are rejected instead of
            // rolling over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // The whole string must be consumed: the date-only pattern would match just the front
            // of a string with a trailing time, which is why the longer pattern is tried first.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        throw new ParseException("Unparseable date: " + str, 0);
    }
}
