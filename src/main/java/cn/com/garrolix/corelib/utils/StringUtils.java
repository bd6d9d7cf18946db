/*
 * Provides a null-or-empty check and regex tests for URLs and phone numbers. Each test trims its
 * input and then uses a Pattern that is compiled once and kept in a static field.
 */
package cn.com.garrolix.corelib.utils;

import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public final class StringUtils {

    /**
     * http/https 开头并带主机名的地址
     */
    private static final Pattern URL_PATTERN = Pattern.compile("^(?i)https?://[^\\s/?#]+[^\\s]*$");

    /**
     * 手机号码：1开头的11位数字
     */
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 固定电话：可带区号(0开头3-4位，可用-分隔)，7-8位号码，可带分机号
     */
    private static final Pattern LANDLINE_PATTERN = Pattern.compile("^(0\\d{2,3}-?)?[1-9]\\d{6,7}(-\\d{1,6})?$");

    /**
     * 判断字符串是否为null或空串
     */
    public static boolean isNullOrEmpty(String str) {
        // A string made only of spaces is not treated as empty here.
        return str == null || str.length() == 0;
    }

    /**
     * 判断是否为http或https地址
     */
    public static boolean isUrl(String str) {
        if (isNullOrEmpty(str)) return false;
        return URL_PATTERN.matcher(str.trim()).matches();
    }

    /**
     * 判断是否为手机号码或固定电话
     */
    public static boolean isTelephone(String str) {
        if (isNullOrEmpty(str)) return false;
        String tel = str.trim();
        return MOBILE_PATTERN.matcher(tel).matches() || LANDLINE_PATTERN.matcher(tel).matches();
    }
}
