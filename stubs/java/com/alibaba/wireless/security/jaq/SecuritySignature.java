// Stand-in for the security SDK's SecuritySignature: HMAC-SHA1 (hex) of the input keyed with the auth code.
package com.alibaba.wireless.security.jaq;

import android.content.Context;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecuritySignature {
    public SecuritySignature(Context context) {
    }

    public String sign(String input, String authCode) throws JAQException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(authCode.getBytes("UTF-8"), "HmacSHA1"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(input.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new JAQException(1, e);
        }
    }
}
