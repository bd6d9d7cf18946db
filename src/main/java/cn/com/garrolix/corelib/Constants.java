/*
 * Display strings shared across the library: an app banner name and code, Chinese weekday names,
 * and relative day labels from the day before yesterday to the day after tomorrow, for turning
 * dates into readable text.
 */
package cn.com.garrolix.corelib;

public final class Constants {

	public static final String APP_BANNER_NAME = "决策易";
	public static final String APP_BANNER_CODE = "jcy";

	/*----------------------------常用变量 Start--------------------------*/
	public static final String SATURDAY = "星期六";
	public static final String MONDAY = "星期一";
	public static final String TUESDAY = "星期二";
	public static final String WEDNESDAY = "星期三";
	public static final String THURSDAY = "星期四";
	public static final String FRIDAY = "星期五";
	public static final String SUNDAY = "星期日";

	public static final String BEFORE_YESTERDAY = "前天";
	public static final String YESTERDAY = "昨天";
	public static final String TODAY = "今天";
	public static final String TOMORROW = "明天";
	public static final String AFTER_TOMORROW = "后天";
	/*----------------------------常用变量 End--------------------------*/
}
