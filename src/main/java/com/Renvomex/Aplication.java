/*
 * Initializes the OkGo networking library once, when the application process starts.
 */
package com.Renvomex;

import android.app.Application;

import com.lzy.okgo.OkGo;

public class Aplication extends Application{

    @Override
    public void onCreate() {
        super.onCreate();
        OkGo.init(this);
    }
}
