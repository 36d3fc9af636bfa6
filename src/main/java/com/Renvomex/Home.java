/*
 * A home-screen panel that inflates its layout into itself, finds one text view for messages and
 * six tappable views, and routes every tap through a single inner listener. The listener turns the
 * tapped view's id into a short string key and hands it to the callback registered through
 * getView, so the host decides what each tap does. setmsg only changes the message text.
 */
package com.Renvomex;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 主页
 */

public class Home extends LinearLayout {
    private mTextView newmsg;
    private TextView ss;
    private CardView wd,yk,sc,download,yb;
    private listener listener;
    public Home(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.home,this,true);
        initView();
    }
    /**
     * Callback that receives the tap keys; it starts null, so getView has to be called before the
     * first tap reaches the listener.
     */
    private onClickListener onClickListener;
    public void initView(){
        newmsg=findViewById(R.id.newmsg);
        ss=findViewById(R.id.ss);
        wd=findViewById(R.id.wd);
        yk=findViewById(R.id.yk);
        download=findViewById(R.id.download);
        yb=findViewById(R.id.yb);
        sc=findViewById(R.id.sc);
        listener=new listener();
        ss.setOnClickListener(listener);
        wd.setOnClickListener(listener);
        yk.setOnClickListener(listener);
        download.setOnClickListener(listener);
        yb.setOnClickListener(listener);
        sc.setOnClickListener(listener);
    }
    public void setmsg(String value){
        newmsg.setText(value);
    }
    private class listener implements OnClickListener{

        @Override
        public void onClick(View view) {
            // Each id maps to a fixed key, for example tapping the download card passes
            // "download"; taps on views not listed here are ignored.
            switch (view.getId()){
                case R.id.ss:
                    onClickListener.backView("ss");
                    break;
                case R.id.wd:
                    onClickListener.backView("wd");
                    break;
                case R.id.yk:
                    onClickListener.backView("yk");
                    break;
                case R.id.yb:
                    onClickListener.backView("yb");
                    break;
                case R.id.sc:
                    onClickListener.backView("sc");
                    break;
                case R.id.download:
                    onClickListener.backView("download");
                    break;
            }
        }
    }
    interface onClickListener{
        void backView(String value);
    }
    public void getView(onClickListener onClickListener){
        this.onClickListener=onClickListener;
    }
}
