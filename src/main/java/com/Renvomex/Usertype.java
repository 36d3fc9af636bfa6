package com.Renvomex;

public class Usertype {

    /**
     * This value is shared process-wide and returns to this default whenever the process restarts.
     */
    private static String Usertype = "普通会员";
    public static void setUserType(String U){
        Usertype = U;
    }


    public static String getUsertype() {
        return Usertype;
    }
}
