/*
 * Static string helpers: a blank check, a mobile-number pattern test, date reformatting and
 * validation with SimpleDateFormat, and dropping ".0" from whole-valued doubles.
 */
package com.ralsarex.educloud.ah.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    public static boolean isEmpty(String str) {
        // Whitespace-only text counts as empty, so "  " gives true.
        return (null == str) || "".equals(str.trim());
    }

    public static boolean isMobileNO(String mobiles) {
        boolean flag = false;
        try {
            // Matches an optional leading 0, then 1 and ten more digits, so 11 or 12 digits in
            // all. A null input throws in matcher and is caught as false.
            Pattern p = Pattern.compile("^0?1\\d{10}$");
            Matcher m = p.matcher(mobiles);
            flag = m.matches();
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    /**
     * @param date 源时间串
     * @param format 源时间串格式
     * @param exportFormat 目标时间串格式
     */
    public static String format(String date, String format, String exportFormat) {
        if (null == date) {
            return "";
        }
        // parse(String) reads from the start and may ignore trailing text, so "2020-01-05xyz" with
        // "yyyy-MM-dd" still converts. Unparseable input returns "".
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date d = null;
        try {
            d = sdf.parse(date);
            if (null == d) {
                return "";
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        SimpleDateFormat exportSdf = new SimpleDateFormat(exportFormat);
        return exportSdf.format(d);
    }

    public static boolean isDate(String date, String format) {
        boolean rlt = false;
        if (null != date) {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            try {
                // As in format, trailing characters after a parseable prefix still count as a
                // valid date.
                if (null != sdf.parse(date)) {
                    rlt = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return rlt;
    }

    /**
     * double去除.0
     */
    public static String doubleTrans(double d) {
        // For 3.0 the difference is 0, giving "3"; for 3.5 it is nonzero, giving "3.5".
        if (Math.round(d) - d == 0) {
            return String.valueOf((long) d);
        }
        return String.valueOf(d);
    }
}
