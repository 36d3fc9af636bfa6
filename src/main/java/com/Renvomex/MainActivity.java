/*
 * Hosts three full-screen views (Home, movieList and UserActivity) stacked in one FrameLayout. It
 * switches among them with show, which makes the chosen view visible, hides the others and sets
 * the action-bar title and up arrow. Home's click callback sends each code either to one of these
 * views or to a new activity. The up arrow and the back key return to Home before the activity may
 * close. At start and on each new intent, a "msg" extra switches to the user screen, and settings
 * fetched over HTTP fill SetTing's static URLs and Home's notice.
 */
package com.Renvomex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private Home home;
    private movieList movielist;
    private UserActivity user;
    /**
     * Holds the view last passed to show; onBackPressed compares it with home to choose between
     * returning to Home and closing.
     */
    private View current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = new FrameLayout(this);
        home = new Home(this);
        movielist = new movieList(this);
        user = new UserActivity(this);
        frameLayout.addView(home);
        frameLayout.addView(movielist);
        frameLayout.addView(user);
        setContentView(frameLayout);
        // Home is shown first, and the other two views stay hidden until a Home code selects them.
        show(home, "So库");
        home.getView(new Home.onClickListener() {
            @Override
            public void backView(String value) {
                switch (value) {
                    case "ss":
                        startActivity(new Intent(MainActivity.this, SearchActivity.class));
                        break;
                    case "yk":
                        show(movielist, "影库");
                        movielist.refresh();
                        break;
                    case "wd":
                        show(user, "我的");
                        break;
                    case "download":
                        startActivity(new Intent(MainActivity.this, Download.class));
                        break;
                    case "sc":
                        startActivity(new Intent(MainActivity.this, like.class));
                        break;
                    case "yb":
                        yb();
                        break;
                }
            }
        });
        // getmsg runs here as well as in onNewIntent, so a launch that carries a "msg" extra opens
        // on the user screen.
        getmsg(getIntent());
        getsetting();
    }

    private void getsetting() {
        mHttp http = new mHttp();
        http.url("http://203.0.113.10/setting.php");
        http.setOnHttpCallBack(new mHttp.onHttpCallBack() {
            @Override
            public void on200(String body) throws JSONException {
                JSONObject json = new JSONObject(body);
                SetTing.url = json.getString("url");
                SetTing.ciliapp_url = json.getString("ciliapp_url");
                home.setmsg(json.getString("msg"));
            }

            @Override
            public void onError() {
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent for later reads.
        setIntent(intent);
        getmsg(intent);
    }

    private void getmsg(Intent intent) {
        String msg = intent.getStringExtra("msg");
        if (msg != null) {
            show(user, "我的");
            // Any non-null msg, even "", switches to the user screen; only "play" also shows the
            // notice that free play time is used up.
            if ("play".equals(msg)) {
                Show.showDialog(this, "提示", "免费播放时间已用完，开通vip即可不限时播放");
            }
        }
    }

    private void show(View view, String title) {
        current = view;
        home.setVisibility(view == home ? View.VISIBLE : View.GONE);
        movielist.setVisibility(view == movielist ? View.VISIBLE : View.GONE);
        user.setVisibility(view == user ? View.VISIBLE : View.GONE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            // The up arrow shows on every screen except Home, and onOptionsItemSelected sends it
            // to onBackPressed.
            actionBar.setDisplayHomeAsUpEnabled(view != home);
        }
    }

    private void yb() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("云播").setView(R.layout.dialog_uplike).create();
        alertDialog.show();
        // The fields are looked up only after show(), because the dialog's layout is not inflated
        // before then and the lookups would return null.
        final EditText et_hash = alertDialog.findViewById(R.id.et_hash);
        final EditText et_name = alertDialog.findViewById(R.id.et_name);
        Button bt_tj = alertDialog.findViewById(R.id.tj);
        bt_tj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hash = et_hash.getText().toString();
                // The 40-character info hash comes right after the 20-character prefix, so the
                // input needs at least i + 60 characters. For example, a link at index 0 must be
                // 60 characters long, and the hash is characters 20 to 59; any text after that is
                // dropped.
                int i = hash.indexOf("magnet:?xt=urn:btih:");
                if (i == -1 || hash.length() < i + 60) {
                    Show.showToast(MainActivity.this, "请输入正确的" + RC4.decry_RC4("658bba67cd97", "strkey") + "链接");
                } else {
                    alertDialog.dismiss();
                    Intent intent = new Intent(MainActivity.this, jxActivity.class);
                    intent.putExtra("hash", hash.substring(i + 20, i + 60));
                    intent.putExtra("name", et_name.getText().toString());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back from the movie list or the user screen returns to Home instead of closing the
        // activity.
        if (current != home) {
            show(home, "So库");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        user.zxgb(this);
        super.onDestroy();
    }
}
