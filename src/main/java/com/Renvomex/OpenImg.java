/*
 * Full-screen image viewer: it loads the URL from the imgurl intent extra into its image view with
 * Glide, and shows nothing when the extra is missing.
 */
package com.Renvomex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class OpenImg extends AppCompatActivity {
    private ImageView imgview;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_img);
        imgview=findViewById(R.id.imgview);
        Intent intent=getIntent();
        String imgurl=intent.getStringExtra("imgurl");
        if (imgurl!=null){
            Glide.with(this).load(imgurl).crossFade().into(imgview);
        }
    }
}
