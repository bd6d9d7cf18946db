package cn.com.garrolix.corelib.utils;

/**
 * URL工具类
 */
public final class URLUtils {

    /**
     * 获取URL中参数的值。参数名不区分大小写（页面传来的fileid/fileId等写法不一），
     * 值不做解码，原样返回；没有该参数时返回null。
     *
     * @param url  地址
     * @param name 参数名
     */
    public static String getParamValue(String url, String name) {
        if (StringUtils.isNullOrEmpty(url) || StringUtils.isNullOrEmpty(name)) return null;

        int index = url.indexOf('?');
        if (index < 0) return null;

        // Only the text after the first '?' is split, so a value may itself hold '?', ':' or '#'.
        for (String pair : url.substring(index + 1).split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equalsIgnoreCase(name)) {
                return eq < 0 ? "" : pair.substring(eq + 1);
            }
        }
        return null;
    }
}
