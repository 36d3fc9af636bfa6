/*
 * Stores the current user's name, membership, expiry time, points, login value, id and token in
 * static fields with plain getters and setters. All screens in the process therefore share one
 * user state. Every field starts as an empty string, and nothing here saves the values anywhere.
 */
package com.Renvomex;

public class User {
    private static String username = "";
    private static String vip = "";//会员期
    private static String usertime = "";//到期时间
    private static String jifen = "";//积分
    private static String login = "";
    private static String userid = "";
    private static String token = "";

    public static void setUsername(String username) {
        User.username = username;
    }

    public static String getUsername() {
        return username;
    }

    public static void setVip(String vip) {
        User.vip = vip;
    }

    public static String getVip() {
        return vip;
    }

    public static void setUsertime(String usertime) {
        User.usertime = usertime;
    }

    public static String getUsertime() {
        return usertime;
    }

    public static void setJifen(String jifen) {
        User.jifen = jifen;
    }

    public static String getJifen() {
        return jifen;
    }

    public static void setLogin(String login) {
        User.login = login;
    }

    public static String getLogin() {
        return login;
    }

    public static void setUserid(String userid) {
        User.userid = userid;
    }

    public static String getUserid() {
        return userid;
    }

    public static void setToken(String token) {
        User.token = token;
    }

    public static String getToken() {
        return token;
    }
}
