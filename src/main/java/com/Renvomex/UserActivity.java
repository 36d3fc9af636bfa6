/*
 * A RelativeLayout that stacks a login view and a user home view in one container and shows one at
 * a time, starting with the login view. When UserLogin fires its back callback, it hides the login
 * view, shows the home view and refreshes the user details. The home view's onback callback makes
 * the login view visible again.
 */
package com.Renvomex;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class UserActivity extends RelativeLayout {
    private UserLogin userLogin;
    private UserHome userHome;

    public UserActivity(Context context) {
        super(context);
        userLogin = new UserLogin(context);
        userHome = new UserHome(context);
        // Hidden at first, so only the login view shows until login completes.
        userHome.setVisibility(GONE);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        // Full width and wrapped height; both child views are added with this same params object.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayout.addView(userLogin,params);
        relativeLayout.addView(userHome,params);
        addView(relativeLayout);
        //用户登入页面
        userLogin.setOnbackUser(new UserLogin.onBackUser() {
            @Override
            public void back() {
                userLogin.setVisibility(GONE);
                userHome.setVisibility(VISIBLE);
                userHome.setUserMsg();
            }
        });
        //用户首页登入前
        userHome.setOnClickListener(new UserHome.onClickListener() {
            @Override
            public void onback() {
                userLogin.setVisibility(VISIBLE);
            }
        });
    }
    //注销登入
    public void zxgb(Context context){
        // Passes logging out on to the home view, using the context the caller gives.
        if(userHome != null){
            userHome.zxgb(context);
        }
    }
}
