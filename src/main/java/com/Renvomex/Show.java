/*
 * Shows short toasts and simple alert dialogs. Every dialog has a single negative button tinted
 * with the color RGB 26, 187, 155, and the overloads differ only in the button label and the click
 * listener. showProgress stores its dialog in a static field so that a later call to dismiss can
 * close it.
 */
package com.Renvomex;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.widget.Toast;

public class Show {
    private static AlertDialog progressDialog;
    public static void showToast(Context context,String msg){
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
    public static void showDialog(Context context,String title,String msg){
        AlertDialog alert = new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setNegativeButton("确定", null).create();
        alert.show();
        // getButton returns the button only after show(), which is why the tint is applied
        // afterwards.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.rgb(26, 187, 155));
    }
    public static void showDialog(Context context,String title,String msg,String confirmbutton){
        AlertDialog alert = new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setNegativeButton(confirmbutton, null).create();
        alert.show();
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.rgb(26, 187, 155));
    }
    public static void showDialog(Context context,String title,String msg, DialogInterface.OnClickListener listener){
        AlertDialog alert = new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setNegativeButton("确定", listener).create();
        alert.show();
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.rgb(26, 187, 155));
    }  public static void showDialog(Context context,String title,String msg,String confirmbutton, DialogInterface.OnClickListener listener){
        AlertDialog alert = new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setNegativeButton(confirmbutton, listener).create();
        alert.show();
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.rgb(26, 187, 155));
    }
    public static void showProgress(Context context,String title){
        AlertDialog alert = new AlertDialog.Builder(context).setView(R.layout.progress).create();
        alert.show();
        // The window size can only be set after show(); the value 180 is passed through
        // DensityUtil.setpx for both width and height.
        alert.getWindow().setLayout(DensityUtil.setpx(context, 180),DensityUtil.setpx(context, 180));
        TextView msg = alert.findViewById(R.id.msg);
        msg.setText(title);
        // Replaces any earlier stored dialog, so dismiss closes only the most recent one.
        progressDialog = alert;
    }
    /**
     * Does nothing if showProgress was never called. progressDialog is not cleared afterwards, so
     * a repeat call dismisses the same dialog again.
     */
    public static void dismiss(){
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }
}
