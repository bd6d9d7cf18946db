/*
 * Formats dates relative to today for display and compares timestamps within a 30-second
 * tolerance. getFriendlyDateString truncates the current time to midnight and gets the signed day
 * difference from getIntervalDay. That difference picks a label: a time for today, words for
 * nearby days, a weekday name for three to six days back, and a full date otherwise.
 */
package cn.com.garrolix.corelib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
@SuppressWarnings("unused")
public final class DateUtils {
    /**
     * Two times count as close only when they differ by strictly less than 30,000 ms.
     */
    private static final long INTERVAL_IN_MILLISECONDS = 30000L;
    /**
     * 86,400,000 ms; used as the divisor when turning a millisecond gap into days.
     */
    private static final int TOTAL_MILLIS_OF_DAY = 24 * 60 * 60 * 1000;//一天等于的毫秒数

    /**
     * 获取时间戳
     *
     * @return 时间戳
     */
    public static String getTimestampString() {
        return Long.toString(System.currentTimeMillis());
    }

    /**
     * 判断两个时间是否相近
     *
     * @param date1 时间
     * @param date2 时间
     * @return 是否相近
     */
    public static boolean isCloseEnough(Date date1, Date date2) {
        return isCloseEnough(date1.getTime(), date2.getTime());
    }

    /**
     * 判断两个时间是否相近
     *
     * @param timeInMillis1 时间
     * @param timeInMillis2 时间
     * @return 是否相近
     */
    public static boolean isCloseEnough(long timeInMillis1, long timeInMillis2) {
        long delta = timeInMillis1 - timeInMillis2;
        if (delta < 0)
        {
            delta = -delta;
        }
        // For example 1,000 and 31,000 differ by exactly 30,000, which gives false.
        return delta < INTERVAL_IN_MILLISECONDS;
    }


    /**
     * 获取当前格式化后的时间字符串
     *
     * @param date        时间戳
     * @param includeTime 是否显示时间
     * @return 当前格式化后的时间字符串
     */
    public static String getFriendlyDateString(long date, boolean includeTime) {
        return getFriendlyDateString(new Date(date), includeTime);
    }

    /**
     * 获取格式化后的时间字符串
     *
     * @param date        时间
     * @param includeTime 是否显示时间
     * @return 时间字符串
     */
    public static String getFriendlyDateString(Date date, boolean includeTime) {

        String result;
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateNowStr = sdf.format(d);
        Date today = null;
        try {
            // Formatting and reparsing drops the time of day, giving local midnight; if parsing
            // failed, today stays null and getIntervalDay returns 0, so the date is shown as
            // today.
            today = sdf.parse(dateNowStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Positive means date lies before today, so 1 is yesterday and -1 is tomorrow.
        int intervalDay = getIntervalDay(date,today);

        switch (intervalDay){
            case 0:
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                result = timeFormat.format(date);
                break;
            case 1:
                result = "昨天";
                break;
            case 2:
                result = "前天";
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                // Three to six days back shows the weekday, e.g. four days before a Wednesday
                // gives the Saturday name.
                result = getDayNameOfWeek(date);
                break;
            case -2:
                result = "后天";
                break;
            case -1:
                result = "明天";
                break;
            default:
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
                result = dateFormat.format(date);

        }

        // The time is appended for every day except today, e.g. yesterday at 09:05 gives "昨天
        // 09:05".
        if(includeTime && intervalDay!=0){
            SimpleDateFormat timeFormat = new SimpleDateFormat(" HH:mm",Locale.getDefault());
            result += timeFormat.format(date);
        }

        return result;

    }

    /**
     * 获取date星期几的名字
     * @param date
     * @return
     */
    private static String getDayNameOfWeek(Date date){

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        switch (day){
            case Calendar.SUNDAY:
                return "星期日";
            case Calendar.MONDAY:
                return "星期一";
            case Calendar.TUESDAY:
                return "星期二";
            case Calendar.WEDNESDAY:
                return "星期三";
            case Calendar.THURSDAY:
                return "星期四";
            case Calendar.FRIDAY:
                return "星期五";
            case Calendar.SATURDAY:
                return "星期六";
            default:
                // Calendar.DAY_OF_WEEK only returns the seven values handled above, so this branch
                // is not reached for a valid date.
                throw new RuntimeException("未知的星期");
        }
    }





    /**
     * 获取间隔天数（结束日期-开始日期）
     *
     * @param startTime   开始时间
     * @param endTime     结束时间
     * @return 时间间隔
     */
    private static int getIntervalDay(Date startTime,Date endTime) {
        long intervalDays;
        try {

            // Both dates are cut to local midnight the same way, so only calendar days count, not
            // hours.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date beginDate =df.parse(df.format(startTime));
            Date endDate=df.parse(df.format((endTime)));

            long startMillis = beginDate.getTime();
            long endMillis = endDate.getTime();
            // Rounding covers days that are 23 or 25 hours long around clock changes, e.g. 23 h /
            // 24 h = 0.958, which rounds to 1.
            intervalDays = Math.round((endMillis - startMillis) / (double) TOTAL_MILLIS_OF_DAY);
        } catch (Exception e) {
            // Any failure, such as a null date, yields 0 and is therefore shown as today.
            return 0;
        }

        return (int) intervalDays;
    }




}
