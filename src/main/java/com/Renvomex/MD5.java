/*
 * Two static helpers: one turns a string into its lowercase hexadecimal MD5 digest, the other
 * reads the first signing signature of the running app's own package as a character string.
 */
package com.Renvomex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    public static String jm(Context context,String encrypt) {
        if (TextUtils.isEmpty(encrypt)){
            return "";
        }
        try {
            // 创建一个提供信息摘要算法的对象，初始化为md5算法对象
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 计算后获得字节数组,这就是那128位了
            byte[] bs = md.digest(encrypt.getBytes());
            // 把数组每一字节（一个字节占八位）换成16进制连成md5字符串
            StringBuilder hexValue = new StringBuilder();
            for (int i = 0; i < bs.length; i++) {
                // Masking maps the signed byte to 0..255, and values under 16 get a leading zero,
                // so each byte gives exactly two digits, for example 10 becomes "0a" and -1
                // becomes "ff", and the 16 digest bytes give 32 characters.
                int val = bs[i] & 0xff;  //与运算
                if (val < 16) {
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(val));
            }
            return hexValue.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    public static String getSignature(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            //获取到签名
            return packageInfo.signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(   );
        }
        // null is returned when the package lookup fails.
        return null;
    }
}
