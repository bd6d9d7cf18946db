/*
 * Converts sp to px using the display's scaled density.
 */
package cn.com.garrolix.corelib.utils;

import android.content.Context;

/**
 * 单位转换工具类
 */
public final class DensityUtils {

    /**
     * sp转px
     */
    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before the cast rounds to the nearest pixel; for example, 15 sp at 1.5 gives
        // 22.5 + 0.5, which becomes 23.
        return (int) (spValue * fontScale + 0.5f);
    }
}
