/*
 * Process startup hook that initializes OkGo networking, then the X5 web environment, with no
 * callback.
 */
package com.Renvomex;

import com.lzy.okgo.OkGo;
import com.tencent.smtt.sdk.QbSdk;

public class Application extends android.app.Application
{
    @Override
    public void onCreate ()
    {
        super.onCreate();
        OkGo.init(this);
        QbSdk.initX5Environment(getApplicationContext(), null);
    }
}
