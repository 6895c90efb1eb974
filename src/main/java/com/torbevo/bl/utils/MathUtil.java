/*
 * Turns numbers into display strings by truncating to two decimals and trimming zeros, grouping
 * digits in chosen sizes, scaling large amounts into a unit suffix, and rounding with the default
 * or US locale. The format variants build on formatDecimals or formatFecimals. The formatW
 * overloads all end in formatW(Double, int, String), and the null helpers map null to zero or an
 * empty string. It also splits a decimal string into spans with different font sizes.
 */
package com.torbevo.bl.utils;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

public class MathUtil {

    /**
     * Rounds half up to two places through Math.round: 3.14159 becomes 314.159, then 314, then
     * 3.14.
     */
    public static double formatNumber(double number) {
        return (double) Math.round(number * 100) / 100;
    }

    /**
     * Two truncated decimals and then trimming: 3.0 gives "3.00" then "3", 3.40 gives "3.4", 3.456
     * stays "3.45", and null gives "0".
     */
    public static String format(Double number) {
        String res = formatDecimals(number);
        if (res.endsWith(".00")) {
            res = res.replace(".00", "");
        } else if (res.endsWith("0")) {
            res = res.substring(0, res.length() - 1);
        }
        return res;
    }

    /**
     * Follows the same steps, with the same results, as format(Double).
     */
    public static String format1(Double number) {
        String res = formatDecimals(number);
        if (res.endsWith(".00")) {
            res = res.replace(".00", "");
        } else if (res.endsWith("0")) {
            res = res.substring(0, res.length() - 1);
        }
        return res;
    }

    /**
     * Float counterpart of format(Double), built on formatFecimals.
     */
    public static String format(Float number) {
        String res = formatFecimals(number);
        if (res.endsWith(".00")) {
            res = res.replace(".00", "");
        } else if (res.endsWith("0")) {
            res = res.substring(0, res.length() - 1);
        }
        return res;
    }

    public static String formatDecimals(Double number) {

        if (number == null) {
            return "0.00";
        } else {
            DecimalFormat format = new DecimalFormat("0.00");
            format.setMaximumFractionDigits(2);
            format.setGroupingSize(0);
            // FLOOR rounds toward negative infinity, so 1.239 becomes "1.23" and -1.231 becomes
            // "-1.24".
            format.setRoundingMode(RoundingMode.FLOOR);
            return format.format(number);
        }
    }

    public static String formatFecimals(Float number) {
        if (number == null) {
            return "0.00";
        } else {
            DecimalFormat format = new DecimalFormat("0.00");
            format.setMaximumFractionDigits(2);
            format.setGroupingSize(0);
            format.setRoundingMode(RoundingMode.FLOOR);
            return format.format(number);
        }
    }

    public static String formatDecimals1(Double number) {
        if (number == null) {
            return "0.00";
        } else {
            // Keeps one truncated decimal, e.g. 2.99 gives "2.9".
            DecimalFormat format = new DecimalFormat("0.0");
            format.setMaximumFractionDigits(1);
            format.setGroupingSize(0);
            format.setRoundingMode(RoundingMode.FLOOR);
            return format.format(number);
        }
    }

    public static String formatGroup(String number, int size) {
        // Non-numeric text throws NumberFormatException; with size 4 and comma grouping,
        // "1234567.456" gives "123,4567.46".
        BigDecimal bg1 = new BigDecimal(number);
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(2);
        format.setGroupingSize(size);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(bg1);
    }

    /**
     * 设置字体大小
     *
     * @param content        内容
     * @param integerSize    小数点前面的字体大小
     * @param decimalPointer 小数点后面的字体大小
     */
    public static SpannableStringBuilder resizeFontSize(String content, int integerSize, int decimalPointer) {
        // Only the first two pieces are used: "12.50" puts "12" and "." at integerSize and "50" at
        // decimalPointer, while text without a dot becomes one span at integerSize.
        String[] split = content.split("\\.");
        //设置"."后面的字体大小
        SpanUtils spanUtils = new SpanUtils();
        spanUtils.append(split[0]).setFontSize(integerSize, true);
        if (split.length > 1) {
            spanUtils.append(".").setFontSize(integerSize, true);
            spanUtils.append(split[1]).setFontSize(decimalPointer, true);
        }
        return spanUtils.create();
    }

    /**
     * 使用默认单位万
     *
     * @param salve          金额
     * @param scale          保留位数
     */
    public static String formatW(Integer salve, int scale) {
        return formatW(salve, scale, "万");
    }

    /**
     * @param salve     金额
     * @param scale     保留位数
     * @param unitChare 单位
     */
    public static String formatW(Integer salve, int scale, String unitChare) {
        // A null amount gives "0"; otherwise the int is widened to double.
        if (salve == null) {
            return "0";
        }
        return formatW((double) salve, scale, unitChare);
    }

    public static String formatW(Double salve) {
        return formatW(salve, "万");
    }

    public static String formatW(Double salve, String unitChare) {
        return formatW(salve, 2, unitChare);
    }

    public static String formatW(Double salve, int scale) {
        return formatW(salve, scale, "万");
    }

    public static String formatW(Double salve, int scale, String unitChare) {
        if (salve == null) {
            return "0";
        }
        StringBuffer sb = new StringBuffer();
        BigDecimal W = new BigDecimal("10000");
        BigDecimal bg1 = new BigDecimal(salve);
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(scale);
        // Only the exact unit "w" turns grouping off, so 98765432 gives "9876.54w" but "9,876.54万"
        // with the default unit in a comma-grouping locale.
        if (!TextUtils.equals(unitChare, "w")) {
            format.setGroupingSize(3);
        } else {
            format.setGroupingSize(0);
        }

        format.setRoundingMode(RoundingMode.HALF_UP);
        // Values below 10000, which includes every negative, are formatted as they are; larger
        // ones are divided by 10000 and get the unit, so 123456.789 at scale 2 gives "12.35万".
        // Dividing by 10000 always gives a finite decimal, so divide needs no rounding mode.
        if (bg1.compareTo(W) == -1) {
            sb.append(format.format(bg1));
        } else {
            sb.append(format.format(bg1.divide(W)));
            sb.append(unitChare);
        }
        if (sb.length() == 0) {
            return "0";
        }
        return sb.toString();
    }

    public static String formatQW(Double salve) {
        return formatQW(salve, "万");
    }

    public static String formatQW(Double salve, String unitChare) {
        if (salve == null) {
            return "0";
        }
        StringBuffer sb = new StringBuffer();
        BigDecimal W = new BigDecimal("10000");
        BigDecimal qianw = new BigDecimal("10000000");

        BigDecimal bg1 = new BigDecimal(salve);
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(2);
        format.setGroupingSize(3);

        format.setRoundingMode(RoundingMode.HALF_UP);
        // The threshold here is ten million, but the divisor is still 10000: 9999999 prints as
        // "9,999,999", while 12345678 prints as "1,234.57万".
        if (bg1.compareTo(qianw) == -1) {
            sb.append(format.format(bg1));
        } else {
            sb.append(format.format(bg1.divide(W)));
            sb.append(unitChare);
        }
        if (sb.length() == 0) {
            return "0";
        }
        return sb.toString();
    }


    public static String format(Integer num) {
        if (num == null) {
            return "0.0";
        }
        // The "0.0" pattern always shows one decimal, so 5 gives "5.0".
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        return decimalFormat.format(num);
    }

    /**
     * String.format uses the default locale, so the decimal separator can be a comma; for that
     * reason NumberFormatFloat formats with Locale.US before parsing.
     */
    public static String NumberFormat(double d, int n) {
        String format = "" + "%." + n + "f";
        // With n of 2, 3.14159 gives "3.14".
        return String.format(format, d);
    }

    public static Double NumberFormatFloat(double d, int n) {
        // Locale.US gives a dot separator that parseDouble accepts; with n of 0, 1.5 formats as
        // "2" and returns 2.0.
        return Double.parseDouble(String.format(Locale.US, "%." + n + "f", d));
    }

    public static Double nullFormatToZero(Double val) {
        return val == null ? 0d : val;
    }

    /**
     * Double.toString can switch to exponent form, so 1.0E7 comes out as "1.0E7", not "10000000".
     */
    public static String nullFormatToEmpty(Double val) {
        return val == null ? "" : val.toString();
    }

    public static Float nullFormatToZero(Float val) {
        return val == null ? 0f : val;
    }

    public static String nullFormatToEmpty(Float val) {
        return val == null ? "" : val.toString();
    }

    public static Integer nullFormatToZero(Integer val) {
        return val == null ? 0 : val;
    }

    public static String nullFormatToEmpty(Integer val) {
        return val == null ? "" : val.toString();
    }


}
