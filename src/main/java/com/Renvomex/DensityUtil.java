/*
 * Converts between dp and px using the screen's measured vertical dpi instead of the density
 * bucket, scaling by ydpi/160 and rounding half up.
 */
package com.Renvomex;

import android.content.Context;

/**
 * Example: with ydpi 320 the factor is 2, so setpx(10) returns 20 and setdp(20) returns 10.
 */
public class DensityUtil {

    /**
     * 根据手机的分辨率将dp的单位 转成为px像素）
     */
    public static int setpx(Context context, float dpValue) {
        //获取当前手机纵向每英寸的像素数
        float scale = context.getResources().getDisplayMetrics().ydpi;
        //160px/inch，1inch= 2.54cm
        return (int) (dpValue * (scale/160) + 0.5f);
    }

    /**
     * 根据手机的分辨率将px像素的单位转成为dp
     */
    public static int setdp(Context context, float pxValue) {
        //获取当前手机纵向每英寸的像素数
        float scale = context.getResources().getDisplayMetrics().ydpi;
        //160px/inch，1inch= 2.54cm
        return  (int) (pxValue / (scale/160) + 0.5f);
    }

}
