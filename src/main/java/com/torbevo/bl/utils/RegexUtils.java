package com.torbevo.bl.utils;

import java.util.regex.Pattern;

public class RegexUtils {
    /**
     * 正则：手机号（简单）
     */
    private static final String REGEX_MOBILE_SIMPLE = "^[1]\\d{10}$";

    /**
     * 判断是否匹配手机号（简单）
     *
     * @param input 要匹配的字符串
     * @return {@code true}: 匹配<br>{@code false}: 不匹配
     */
    public static boolean isMobileSimple(CharSequence input) {
        return isMatch(REGEX_MOBILE_SIMPLE, input);
    }

    /**
     * 判断是否匹配正则
     *
     * @param regex 正则表达式
     * @param input 要匹配的字符串
     * @return {@code true}: 匹配<br>{@code false}: 不匹配
     */
    public static boolean isMatch(String regex, CharSequence input) {
        // Null or empty input is false before the pattern runs, and matches requires the whole
        // input to fit.
        return input != null && input.length() > 0 && Pattern.matches(regex, input);
    }

}
