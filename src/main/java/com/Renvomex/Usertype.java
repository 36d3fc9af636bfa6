/*
 * Keeps one static user type string shared process-wide, so each setUserType call overwrites it
 * for every caller.
 */
package com.Renvomex;

public class Usertype {

    private static String usertype = "普通会员";
    public static void setUserType(String usertype){
        Usertype.usertype = usertype;
    }


    public static String getUsertype() {
        return usertype;
    }
}
