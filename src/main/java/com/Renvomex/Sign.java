/*
 * Signs a timestamp string with the security library's SecuritySignature after appending the fixed
 * suffix "6.3". On a JAQException it returns the numeric error code as text, so callers always get
 * a string to put in the sign parameter.
 */
package com.Renvomex;

import android.content.Context;

import com.alibaba.wireless.security.jaq.JAQException;
import com.alibaba.wireless.security.jaq.SecuritySignature;

public class Sign {
    public static String getsign(Context context, String t){
        SecuritySignature securitySignature=new SecuritySignature(context);
        try {
            return securitySignature.sign(t+"6.3", "YOUR_SECURITY_AUTH_CODE");
        }catch (JAQException e) {
            return e.getErrorCode()+"";
        }
    }
}
