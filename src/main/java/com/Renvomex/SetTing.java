/*
 * Holds app-wide settings as mutable static fields, shared by every screen in the process;
 * SearchActivity shows its download offer only when ciliapp_url is non-empty.
 */
package com.Renvomex;

public class SetTing {
    public static String url = "";
    public static String pubdate;
    public static String[] ADs = {};
    public static int cishu = 2;
    public static String ciliapp_url = "";
    public static String yq_code = "";
    public static int yq = 0;
    public static int type = 1;
}
