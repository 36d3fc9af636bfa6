/*
 * Shows the files inside one resource, identified by a hash passed in the launching intent, and
 * lets the user save, copy, play or download them. getData requests the file list, sorts each
 * entry by extension into listData and posts "0" to handler, which refreshes the RecyclerView.
 * Tapping a row requests that file's URL and posts the raw reply to the same handler, which stores
 * url and cookie and opens a play/download dialog whose buttons are wired by onclick. Several
 * actions check User.getVip() first. Saved items go into a local SQLite "like" table, mirrored to
 * a like.txt backup that getliketxt re-imports when the database file is missing.
 */
package com.Renvomex;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.TbsVideo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Instant;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class jxActivity extends AppCompatActivity {

    /**
     * Adapter over listData; it is created with the activity and attached to the RecyclerView in
     * initView.
     */
    private madaper madaper = new madaper();
    /**
     * Rows for the adapter: each map holds the keys name, size, data and type, where type is one
     * of video, zip, music or img. getData fills it and the adapter reads it by position.
     */
    private List<Map<String, String>> listData = new ArrayList<>();
    private android.support.v7.widget.RecyclerView recyclerView;
    /**
     * One HTTP helper serves both the file-list request and the per-file URL request; each request
     * installs a new callback on it with setOnHttpCallBack.
     */
    private mHttp http = new mHttp();
    /**
     * url and cookie come from the per-file reply parsed in handler; videoname is the name of the
     * row last tapped. The play and download buttons pass all three on.
     */
    private String url, cookie, videoname;
    /**
     * Filled from the launching intent in onCreate, so each can be null even though it starts as
     * an empty string. hash is always the bare info hash; the magnet prefix is added wherever a
     * URI is needed.
     */
    private String id_name = "", pubdate = "", hashname = "", size = "", hash;
    /**
     * Server message from the "msg" field of whichever reply came last, shown when nothing can be
     * listed or played.
     */
    private String dialogmsg;
    /**
     * True only when the last tapped row has type "video"; both play buttons refuse to play
     * otherwise.
     */
    private boolean filetype;
    /**
     * Registered for the "login" action in onCreate and unregistered in onDestroy.
     */
    private LoginReceiver loginReceiver;

    /**
     * Holds the 90-second timer that bt_play2 posts for non-VIP users.
     */
    private MyHandler handler_playtime = new MyHandler(this);
    /**
     * Runs 90 seconds after a non-VIP user picks the alternate play option. It checks VIP status
     * again when it fires, so a user who became VIP in the meantime is not sent away. Because
     * onResume removes it, it only fires if the user has not come back to this screen in that
     * time. For example, posted at 0 s and the user returns at 60 s, nothing happens; if they stay
     * away, MainActivity opens at 90 s with msg "play".
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!"vip会员".equals(User.getVip())) {
                handler_playtime.removeCallbacks(runnable);
                Intent intent = new Intent(jxActivity.this, MainActivity.class);
                intent.putExtra("msg", "play");
                jxActivity.this.startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jx);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("资源详情");
        }
        // Runs first so a backup from like.txt is restored into the database before any menu
        // action can save to it.
        getliketxt();
        initView();
        id_name = getIntent().getStringExtra("id_name");
        pubdate = getIntent().getStringExtra("pubdate");
        hashname = getIntent().getStringExtra("name");
        hash = getIntent().getStringExtra("hash");
        size = getIntent().getStringExtra("size");
        // Pulls a code of the form letters-hyphen-digits out of the resource name, used as id_name
        // only when the intent gave none. For example, a name containing "ABC-123" gives
        // "ABC-123".
        String fh = testfh(hashname);
        if (TextUtils.isEmpty(id_name) == true) {
            // When the intent had no name, testfh returns the literal string "null", and that is
            // what gets sent as id_name.
            id_name = fh;
        }
        // Without a hash no request is made, so the list stays empty and the empty-list dialog
        // never appears.
        if (hash != null) {
            getData(hash);
        }
        loginReceiver = new LoginReceiver();
        IntentFilter intentFilter = new IntentFilter("login");
        registerReceiver(loginReceiver, intentFilter);
        // Only acts when SetTing.ADs has at least two entries. The WebView is never added to a
        // layout. The index is floor(random × length); for example, with three entries and a
        // random value of 0.7 it is floor(2.1) = 2.
        if (SetTing.ADs.length > 1) {
            WebView webview = new WebView(this);
            WebSettings ws = webview.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setAppCacheEnabled(false);
            webview.loadUrl(SetTing.ADs[(int) (Math.random() * SetTing.ADs.length)]);
            webview.setWebViewClient(new WebViewClient() {
            });
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.jxsetting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.item_1:
                // The database "hash" column receives the full magnet URI, not the bare hash; the
                // backup format and getliketxt carry it the same way.
                String magnet = "magnet:?xt=urn:btih:" + hash;
                // addlikedata returns false when SQLite rejects the insert, and that case is
                // reported as already saved. On success the whole table is written again to the
                // text backup.
                if (addlikedata(hashname, magnet, size) == true) {
                    Show.showToast(jxActivity.this, "收藏成功");
                    copylike();
                } else {
                    Show.showToast(jxActivity.this, "此条资源已经被收藏");
                }
                break;
            case R.id.item_2:
                // Copying the magnet link is allowed only when User.getVip() equals the VIP label
                // string.
                if ("vip会员".equals(User.getVip())) {
                    ClipData data = ClipData.newPlainText(null, "magnet:?xt=urn:btih:" + hash);
                    ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(data);
                    Show.showToast(jxActivity.this, RC4.decry_RC4("658bba67cd97", "strkey") + "链接已复制");
                } else {
                    Show.showToast(jxActivity.this, "您还不是vip会员，无法复制资源链接");
                }
                break;
            case R.id.item_3:
                // The try covers the case where no installed app can handle a magnet VIEW intent;
                // startActivity then throws, and a dialog asks the user to install a client
                // instead.
                try {
                    if ("vip会员".equals(User.getVip())) {
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("magnet:?xt=urn:btih:" + hash)));
                    } else {
                        Show.showToast(jxActivity.this, "您还不是vip会员，无法使用此功能");
                    }
                } catch (Exception e) {
                    Show.showDialog(jxActivity.this, "提示", "请先安装迅雷APP");
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Cancels the 90-second play timer whenever the user returns to this screen, so the limit
        // applies only while they are away watching elsewhere.
        handler_playtime.removeCallbacks(runnable);
        super.onResume();
    }

    /**
     * Holds the activity only through a WeakReference so that queued messages do not keep a
     * destroyed activity in memory. The base handleMessage only checks that the activity still
     * exists; the real work is in the anonymous subclass assigned to handler.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<jxActivity> mActivity;

        public MyHandler(jxActivity activity) {
            mActivity = new WeakReference<jxActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            jxActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(loginReceiver);
        handler_playtime.removeCallbacks(runnable);
        // Drops any pending messages so no dialog or adapter refresh is attempted after the
        // activity is gone.
        handler_playtime.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
    }

    public void initView() {
        recyclerView = findViewById(R.id.recyclerview);
        // Gives the list a vertical linear layout and attaches the shared adapter. onCreate calls
        // this before getData.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(madaper);
    }

    public void getData(String hash) {
        this.hash = hash;
        // Clears the old rows and refreshes at once, so stale files disappear while the progress
        // dialog is showing.
        listData.clear();
        madaper.notifyDataSetChanged();
        Show.showProgress(jxActivity.this, "加载中");
        // Seconds since the Unix epoch. Here the signature covers only this timestamp; the
        // per-file request signs hash + timestamp instead.
        long t = new Instant().getMillis() / 1000;
        String sign = Sign.getsign(getApplicationContext(), t + "");
        http.url("http://203.0.113.10/fileinfo.php?hash=" + hash + "&id_name=" + id_name + "&pubdate=" + pubdate + "&t=" + t + "&sign=" + sign);
        http.setOnHttpCallBack(new mHttp.onHttpCallBack() {
            @Override
            public void on200(String s) throws JSONException {
                // Reads "list" and "msg". getString and getJSONArray throw JSONException when a
                // key is missing; the exception leaves on200, so no "0" message is posted for that
                // reply.
                JSONObject jsonObject = new JSONObject(s);
                JSONArray string = jsonObject.getJSONArray("list");
                dialogmsg = jsonObject.getString("msg");
                // Five passes over the same array fill the list grouped in a fixed order: video,
                // zip, music, img, then every name alltype does not recognise, also tagged as
                // video. For example, the names song.mp3, film.mkv and notes.txt end up ordered
                // film.mkv (video), song.mp3 (music), notes.txt (video).
                for (int i = 0; i < string.length(); i++) {
                    Map<String, String> map = new HashMap<String, String>();
                    String filename = string.getJSONObject(i).getString("name");
                    String filesize = string.getJSONObject(i).getString("size");
                    String filedata = string.getJSONObject(i).getString("data");
                    // When the intent gave no name, the first file's name stands in for the
                    // resource name used when saving to the database.
                    if (TextUtils.isEmpty(hashname)) {
                        hashname = filename;
                    }
                    if (videotype(filename) == true) {
                        map.put("name", filename);
                        map.put("size", filesize);
                        map.put("data", filedata);
                        map.put("type", "video");
                        listData.add(map);
                    }
                }
                for (int i = 0; i < string.length(); i++) {
                    Map<String, String> map = new HashMap<String, String>();
                    String filename = string.getJSONObject(i).getString("name");
                    String filesize = string.getJSONObject(i).getString("size");
                    String filedata = string.getJSONObject(i).getString("data");
                    if (ziptype(filename) == true) {
                        map.put("name", filename);
                        map.put("size", filesize);
                        map.put("data", filedata);
                        map.put("type", "zip");
                        listData.add(map);
                    }
                }
                for (int i = 0; i < string.length(); i++) {
                    Map<String, String> map = new HashMap<String, String>();
                    String filename = string.getJSONObject(i).getString("name");
                    String filesize = string.getJSONObject(i).getString("size");
                    String filedata = string.getJSONObject(i).getString("data");
                    if (musictype(filename) == true) {
                        map.put("name", filename);
                        map.put("size", filesize);
                        map.put("data", filedata);
                        map.put("type", "music");
                        listData.add(map);
                    }
                }
                for (int i = 0; i < string.length(); i++) {
                    Map<String, String> map = new HashMap<String, String>();
                    String filename = string.getJSONObject(i).getString("name");
                    String filesize = string.getJSONObject(i).getString("size");
                    String filedata = string.getJSONObject(i).getString("data");
                    if (imgtype(filename) == true) {
                        map.put("name", filename);
                        map.put("size", filesize);
                        map.put("data", filedata);
                        map.put("type", "img");
                        listData.add(map);
                    }
                }
                // This catch-all pass keeps files with unknown extensions clickable; they are
                // tagged video so they get the video icon and can be sent to the players.
                for (int i = 0; i < string.length(); i++) {
                    Map<String, String> map = new HashMap<String, String>();
                    String filename = string.getJSONObject(i).getString("name");
                    String filesize = string.getJSONObject(i).getString("size");
                    String filedata = string.getJSONObject(i).getString("data");
                    if (alltype(filename) == false) {
                        map.put("name", filename);
                        map.put("size", filesize);
                        map.put("data", filedata);
                        map.put("type", "video");
                        listData.add(map);
                    }
                }
                // Hands the finished list to handler with the marker "0", which tells it apart
                // from a per-file URL reply. Adapter refreshes and dialogs then run on the
                // handler's thread rather than inside the HTTP callback.
                Message message = handler.obtainMessage();
                message.obj = "0";
                handler.sendMessage(message);
            }

            @Override
            public void onError() {
                // Failure handling runs directly in the callback: it closes the progress dialog
                // and shows a toast, and the list stays empty.
                Show.dismiss();
                Show.showToast(jxActivity.this, "加载失败，请稍后重试");
            }
        });
    }

    /**
     * Receives both kinds of reply. The marker "0" means getData finished. Anything else is
     * treated as the JSON body of a per-file URL reply.
     */
    private MyHandler handler = new MyHandler(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each message ends a request that started a progress dialog, so the dialog is closed
            // before either branch runs.
            Show.dismiss();
            String obj = msg.obj.toString();
            if ("0".equals(obj)) {
                madaper.notifyDataSetChanged();
                // An empty list means no file matched at all. The server's message is then shown
                // with the magnet actions as a fallback, but not while the activity is closing.
                if (listData.size() == 0 && isFinishing() == false) {
                    showDialog_mag("提示", dialogmsg, hash);
                }
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(obj);
                    url = jsonObject.getString("url");
                    // A URL with no "http" anywhere in it is taken to be encrypted and is passed
                    // through RC4.decry_RC4 with a fixed key before use.
                    if (url.indexOf("http") == -1) {
                        url = RC4.decry_RC4(url, "jmtestkey");
                    }
                    cookie = jsonObject.getString("cookie");
                    dialogmsg = jsonObject.getString("msg");
                    // An empty URL falls back to the magnet dialog. Otherwise the choice dialog is
                    // shown and its three buttons are wired through onclick.
                    if (TextUtils.isEmpty(url) && isFinishing() == false) {
                        showDialog_mag("提示", dialogmsg, hash);
                    } else {
                        if (isFinishing() == false) {
                            AlertDialog alertDialog = new AlertDialog.Builder(jxActivity.this).setTitle("你想？").setView(R.layout.dialog).create();
                            alertDialog.show();
                            Button bt_play = alertDialog.findViewById(R.id.bt_play);
                            Button bt_play2 = alertDialog.findViewById(R.id.bt_play2);
                            Button bt_download = alertDialog.findViewById(R.id.bt_download);
                            onclick(bt_play);
                            onclick(bt_play2);
                            onclick(bt_download);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Show.showToast(jxActivity.this, "加载失败，请稍后重试");
                }
            }
        }
    };

    /**
     * Fallback dialog offering two actions on the given hash: copy the magnet link, or open it in
     * an external app. Both use the same VIP checks as menu items 2 and 3.
     */
    public void showDialog_mag(String title, String msg, final String hash) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(title).setView(R.layout.dialog_mag).create();
        alertDialog.show();
        TextView tv = alertDialog.findViewById(R.id.tv_msg);
        Button copyurl = alertDialog.findViewById(R.id.bt_copyurl);
        Button openxunlei = alertDialog.findViewById(R.id.bt_openxunlei);
        tv.setText(msg);
        copyurl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("vip会员".equals(User.getVip())) {
                    ClipData data = ClipData.newPlainText(null, "magnet:?xt=urn:btih:" + hash);
                    ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(data);
                    Show.showToast(jxActivity.this, RC4.decry_RC4("658bba67cd97", "strkey") + "链接已复制");
                } else {
                    Show.showToast(jxActivity.this, "您还不是vip会员，无法复制资源链接");
                }
            }
        });
        openxunlei.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As in the options menu, a missing handler app for the magnet intent is caught
                // and answered with a dialog instead of a crash.
                try {
                    if ("vip会员".equals(User.getVip())) {
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("magnet:?xt=urn:btih:" + hash)));
                    } else {
                        Show.showToast(jxActivity.this, "您还不是vip会员，无法使用此功能");
                    }
                } catch (Exception e) {
                    Show.showDialog(jxActivity.this, "提示", "请先安装迅雷APP");
                }
            }
        });
    }

    private class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any "login" broadcast sends the user to MainActivity, whatever this screen is doing.
            jxActivity.this.startActivity(new Intent(jxActivity.this, MainActivity.class));

        }
    }

    public String testfh(String str) {
        String pattern;
        String fh;
        if (!TextUtils.isEmpty(str)) {
            // Matches 2–10 letters, a hyphen, then 2–10 digits anywhere in the text, and returns
            // the first match. The match starts as far left as possible, so a run of 12 letters
            // before the hyphen, such as "ABCDEFGHIJKL-12", yields "CDEFGHIJKL-12".
            pattern = "[a-zA-Z]{2,10}-[0-9]{2,10}"; // 用于筛选EETU-022类
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(str);
            if (m.find()) {
                fh = m.group(0);
            } else {
                fh = "";
            }
        } else {
            // Null or empty input gives the literal four-letter string "null", not an empty
            // result. Input with no match gives "".
            fh = "null";
        }
        return fh;
    }

    /**
     * True when the name ends in any extension from the four specific checks combined. getData
     * lists every name that returns false here as video. Names of five characters or fewer always
     * return false.
     */
    public boolean alltype(String type) {
        boolean utype = false;
        String[] types = {".avi", ".AVI", ".rmvb", ".mpg", ".mpe", ".wmv", ".mp4", ".MP4", ".mkv", ".MKV", ".vob", ".mpeg", ".divx", ".jpg", ".jpeg", ".png", ".gif", ".mp3", ".wav", ".wma", ".ape", ".ogg", ".aac", ".zip", ".rar", ".ZIP", ".RAR"};
        if (type.length() > 5) {
            for (int i = 0; i < types.length; i++) {
                String filetype = types[i];
                // Looks for the extension anywhere in the last five characters, not strictly at
                // the end. For example, "movie.mp4" gives "e.mp4", which contains ".mp4". Matching
                // is case-sensitive, so only the case variants listed count.
                if (type.substring(type.length() - 5, type.length()).indexOf(filetype) != -1) {
                    utype = true;
                    break;
                }
            }
        }
        return utype;
    }

    /**
     * Same last-five-characters test as alltype, limited to video extensions. "clip.mp4a" also
     * matches because ".mp4" appears inside ".mp4a".
     */
    public boolean videotype(String type) {
        boolean vtype = false;
        String[] videotype = {".avi", ".AVI", ".rmvb", ".mpg", ".mpe", ".wmv", ".mp4", ".MP4", ".mkv", ".MKV", ".vob", ".mpeg", ".divx"};
        if (type.length() > 5) {
            for (int i = 0; i < videotype.length; i++) {
                String filetype = videotype[i];
                if (type.substring(type.length() - 5, type.length()).indexOf(filetype) != -1) {
                    vtype = true;
                    break;
                }
            }
        }
        return vtype;
    }

    /**
     * Same test for image extensions. Upper-case forms such as ".JPG" are not in the list and do
     * not match.
     */
    public boolean imgtype(String type) {
        boolean itype = false;
        String[] types = {".jpg", ".jpeg", ".png", ".gif"};
        if (type.length() > 5) {
            for (int i = 0; i < types.length; i++) {
                String filetype = types[i];
                if (type.substring(type.length() - 5, type.length()).indexOf(filetype) != -1) {
                    itype = true;
                    break;
                }
            }
        }
        return itype;
    }

    public boolean musictype(String type) {
        boolean mtype = false;
        String[] types = {".mp3", ".wav", ".wma", ".ape", ".ogg", ".aac"};
        // Every music extension here is four characters long, so checking the last four characters
        // amounts to an exact suffix match.
        if (type.length() > 4) {
            for (int i = 0; i < types.length; i++) {
                String filetype = types[i];
                if (type.substring(type.length() - 4, type.length()).indexOf(filetype) != -1) {
                    mtype = true;
                    break;
                }
            }
        }
        return mtype;
    }

    public boolean ziptype(String type) {
        boolean ztype = false;
        String[] types = {".zip", ".rar", ".ZIP", ".RAR"};
        // Same exact four-character suffix test as musictype, for archive extensions in either
        // lower or upper case.
        if (type.length() > 4) {
            for (int i = 0; i < types.length; i++) {
                String filetype = types[i];
                if (type.substring(type.length() - 4, type.length()).indexOf(filetype) != -1) {
                    ztype = true;
                    break;
                }
            }
        }
        return ztype;
    }

    /**
     * Installs one shared listener that acts on the clicked view's id. It relies on url, cookie,
     * videoname and filetype having been set by the last row tap and its reply.
     */
    public void onclick(View v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bt_play:
                        // Plays in VideoPlayActivity using the resolved url and cookie, but only
                        // when the tapped row was a video.
                        if (filetype) {
                            Intent intent = new Intent(jxActivity.this, VideoPlayActivity.class);
                            intent.putExtra("name", videoname);
                            intent.putExtra("url", url);
                            intent.putExtra("cookie", cookie);
                            startActivity(intent);
                        } else {
                            Show.showToast(jxActivity.this, "此资源不是视频资源，请下载后查看。");
                        }
                        break;
                    case R.id.bt_play2:
                        if (filetype) {
                            if (!"vip会员".equals(User.getVip())) {
                                // For non-VIP users this starts the 90-second timer that runnable
                                // enforces.
                                handler_playtime.postDelayed(runnable, 90 * 1000);
                            }
                            // A one-element array, so the dialog listeners can change the chosen
                            // URL while the variable stays final. Line A, index 0 and preselected,
                            // keeps the original URL.
                            final String[] playurl = {url};
                            new AlertDialog.Builder(jxActivity.this)
                                    .setTitle("不同线路播放速度可能不同")
                                    .setSingleChoiceItems(new String[]{"线路A", "线路B", "线路C", "线路D"}, 0, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Uri mUri = Uri.parse(url);
                                            switch (which) {
                                                case 0:
                                                    playurl[0] = url;
                                                    break;
                                                case 1:
                                                    // Lines B–D replace every occurrence of the URL's
                                                    // "host" query-parameter value with a fixed
                                                    // alternative host. Only the string changes; the
                                                    // cookie stays the same.
                                                    playurl[0] = url.replace(mUri.getQueryParameter("host"), "sh-download.weiyun.com");
                                                    break;
                                                case 2:
                                                    playurl[0] = url.replace(mUri.getQueryParameter("host"), "tj-download.weiyun.com");
                                                    break;
                                                case 3:
                                                    playurl[0] = url.replace(mUri.getQueryParameter("host"), "cq-download.weiyun.com");
                                                    break;
                                            }
                                        }
                                    })
                                    .setNeutralButton("自带备用播放器", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Uses the TbsVideo player when available; 102 is
                                            // passed to it as screenMode. Otherwise a dialog
                                            // offers to open this app's system settings through
                                            // simpleSetting so its data can be cleared.
                                            if (TbsVideo.canUseTbsPlayer(jxActivity.this)) {
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("screenMode", 102);
                                                TbsVideo.openVideo(jxActivity.this, playurl[0], bundle);
                                            } else {
                                                Show.showDialog(jxActivity.this, "提示", "备用播放器加载失败，请尝试清除软件数据和缓存重试或者用主播放器播放（清除数据缓存不会清除收藏资源但会清除登录数据，请确保已经记住自己账号和密码）", "去清除数据缓存", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        jxActivity.simpleSetting(jxActivity.this);
                                                    }
                                                });
                                            }
                                        }
                                    })
                                    .setNegativeButton("QQ浏览器播放（支持投屏）", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opening the chosen URL in the external browser's
                                            // video activity is VIP-only. That activity is named
                                            // explicitly, so startActivity throws if the app is
                                            // missing, and the catch shows a toast.
                                            if ("vip会员".equals(User.getVip())) {
                                                try {
                                                    Intent intent = new Intent("android.intent.action.VIEW");
                                                    intent.setDataAndType(Uri.parse(playurl[0]), "video/*");
                                                    intent.setClassName("com.tencent.mtt", "com.tencent.mtt.browser.video.H5VideoThrdcallActivity");
                                                    startActivity(intent);
                                                } catch (Exception e) {
                                                    Show.showToast(jxActivity.this, "请先下载安装QQ浏览器后再使用此功能");
                                                }
                                            } else {
                                                Show.showDialog(jxActivity.this, "提示", "你还不是vip会员，不能使用此功能，开通vip即可解除限制。");
                                            }
                                        }
                                    })
                                    .create().show();

                        } else {
                            Show.showToast(jxActivity.this, "此资源不是视频资源，请下载后查看。");
                        }
                        break;
                    case R.id.bt_download:
                        // Downloading is VIP-only. The line choice works as for playback, and the
                        // Download activity receives the name, the chosen URL and the cookie.
                        if ("vip会员".equals(User.getVip())) {
                            final String[] downloadurl = {url};
                            new AlertDialog.Builder(jxActivity.this)
                                    .setTitle("不同线路下载速度可能不同")
                                    .setSingleChoiceItems(new String[]{"线路A", "线路B", "线路C", "线路D"}, 0, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Uri mUri = Uri.parse(url);
                                            switch (which) {
                                                case 0:
                                                    downloadurl[0] = url;
                                                    break;
                                                case 1:
                                                    downloadurl[0] = url.replace(mUri.getQueryParameter("host"), "sh-download.weiyun.com");
                                                    break;
                                                case 2:
                                                    downloadurl[0] = url.replace(mUri.getQueryParameter("host"), "tj-download.weiyun.com");
                                                    break;
                                                case 3:
                                                    downloadurl[0] = url.replace(mUri.getQueryParameter("host"), "cq-download.weiyun.com");
                                                    break;
                                            }
                                        }
                                    })
                                    .setNegativeButton("下载", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(jxActivity.this, Download.class);
                                            intent.putExtra("name", videoname);
                                            intent.putExtra("downloadurl", downloadurl[0]);
                                            intent.putExtra("cookie", cookie);
                                            startActivity(intent);
                                        }
                                    })
                                    .create().show();
                        } else {
                            Show.showDialog(jxActivity.this, "提示", "你还不是vip会员，不能使用此功能，开通vip即可解除限制。");
                        }
                        break;
                }
            }
        });
    }

    /**
     * Opens this app's system details page, where data and cache can be cleared. It is static and
     * takes any Context, which is why it adds FLAG_ACTIVITY_NEW_TASK.
     */
    public static void simpleSetting(Context activity) {
        Intent intent = new Intent();
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // API 9 and above use the public details-settings action with a package URI. Older
            // releases use the settings app's component with its package extra. Together the two
            // branches cover every API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings",
                        "com.android.settings.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName",
                        activity.getPackageName());
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            // If no activity accepts the details intent, the general settings screen opens
            // instead.
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /**
     * Caches the icon, name, size and clickable row container of one jxitem row, so binding does
     * not look them up again.
     */
    private class holder extends RecyclerView.ViewHolder {
        ImageView img_type;
        TextView name, size;
        LinearLayout item;

        public holder(View view) {
            super(view);
            img_type = view.findViewById(R.id.img_type);
            name = view.findViewById(R.id.name);
            size = view.findViewById(R.id.size);
            item = view.findViewById(R.id.jx_zy);
        }
    }

    private class madaper extends RecyclerView.Adapter<holder> {
        @Override
        public holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(jxActivity.this).inflate(R.layout.jxitem, parent, false);
            return new holder(view);
        }

        @Override
        public void onBindViewHolder(final holder holder, final int position) {
            // Turning off recycling means a row's grey "visited" text colour is never carried over
            // to another position when views are reused.
            holder.setIsRecyclable(false);
            final String type = listData.get(position).get("type");
            // Only the four types that getData produces get an icon; any other value would keep
            // the layout's default image.
            if (type.equals("video")) {
                holder.img_type.setImageResource(R.drawable.type_video);
            } else if (type.equals("zip")) {
                holder.img_type.setImageResource(R.drawable.type_zip);
            } else if (type.equals("music")) {
                holder.img_type.setImageResource(R.drawable.type_music);
            } else if (type.equals("img")) {
                holder.img_type.setImageResource(R.drawable.type_img);
            }
            holder.name.setText(listData.get(position).get("name"));
            holder.size.setText(listData.get(position).get("size"));
            //OnClick
            holder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Greys the name to mark the row as opened, then records whether it is a video
                    // before the request, because the play buttons read filetype later.
                    holder.name.setTextColor(Color.rgb(158, 158, 158));
                    if (type.equals("video")) {
                        filetype = true;
                    } else {
                        filetype = false;
                    }
                    Show.showProgress(jxActivity.this, "加载中");
                    videoname = listData.get(position).get("name");
                    long t = new Instant().getMillis() / 1000;
                    // This signature covers hash + timestamp, unlike the file-list request. Each
                    // parameter is URL-encoded, along with the user's token.
                    String sign = Sign.getsign(getApplicationContext(), hash + t);
                    http.url("https://203.0.113.10/fileurl.php?hash=" + Uri.encode(hash) + "&data=" + Uri.encode(listData.get(position).get("data")) + "&t=" + t + "&sign=" + Uri.encode(sign) + "&token=" + Uri.encode(User.getToken()));
                    http.setOnHttpCallBack(new mHttp.onHttpCallBack() {
                        @Override
                        public void on200(String s) {
                            // Forwards the raw body unparsed. The handler treats any value other
                            // than "0" as this kind of reply.
                            Message message = handler.obtainMessage();
                            message.obj = s;
                            handler.sendMessage(message);
                        }

                        @Override
                        public void onError() {
                            // Closes the progress dialog and shows a toast directly. No message
                            // reaches the handler, so no dialog opens.
                            Show.dismiss();
                            Show.showToast(jxActivity.this, "加载失败，请稍后重试");
                        }
                    });
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the shared list, so it is only current after notifyDataSetChanged has run for
            // the latest change.
            return listData.size();
        }
    }

    private static String delHtmlTag(String htmlStr) {
        // The class [.[^>]] matches any character except '>', so this removes every <...> tag.
        String regEx_html = "<[.[^>]]*>";
        // Removes the space after the comma that List and Map toString put before "name=", "hash="
        // or "{". For example, "{size=1 GB, name=A, hash=B}, {…" becomes "{size=1
        // GB,name=A,hash=B},{…", which is the form getliketxt parses. The space inside "1 GB" is
        // kept.
        String regEx_space = ", (?=name=|hash=|\\{)";
        htmlStr = htmlStr.replaceAll(regEx_html, "").replaceAll(regEx_space, ",");
        return htmlStr;
    }

    private void copylike() {
        MyOpenHelper myOpenHelper = new MyOpenHelper(jxActivity.this);
        SQLiteDatabase database = myOpenHelper.getReadableDatabase();
        // Skips the backup entirely when the integrity check fails; the database is still closed
        // below.
        if (database.isDatabaseIntegrityOk()) {
            Cursor cursor = database.query("like", null, null, null, null, null, null);
            List<Map<String, String>> newlistData = new ArrayList<>();
            while (cursor.moveToNext()) {
                int namei = cursor.getColumnIndex("name");
                int sizei = cursor.getColumnIndex("size");
                int hashi = cursor.getColumnIndex("hash");
                Map<String, String> map = new HashMap<String, String>();
                map.put("name", cursor.getString(namei));
                map.put("hash", cursor.getString(hashi));
                map.put("size", cursor.getString(sizei));
                newlistData.add(map);
            }
            ReadTXT readTXT = new ReadTXT();
            // The backup is the toString of the list of maps, cleaned by delHtmlTag. getliketxt
            // can only read entries back whose keys appear in size, name, hash order.
            String str = newlistData.toString();
            str = delHtmlTag(str);
            // Written to a backup folder on the storage path returned by getPath.getStoragePath,
            // so the file is stored apart from the app's database.
            readTXT.writeTxtToFile(str, getPath.getStoragePath(jxActivity.this, false) + "/So库收藏备份/", "like.txt");
            cursor.close();
        }
        database.close();
        myOpenHelper.close();

    }

    private void getliketxt() {
        // Path of like.db in the app's database directory. Import only happens while that file
        // does not exist.
        String dbpath = getDatabasePath("like.db").getAbsolutePath();
        File file = new File(getPath.getStoragePath(jxActivity.this, false) + "/So库收藏备份/");
        File txtpath = new File(file.getAbsolutePath() + "/like.txt");
        File dbfile = new File(dbpath);
        if (!file.exists()) {
            // A missing backup folder is only created; nothing is imported on that run.
            file.mkdirs();
        } else {
            if (txtpath.exists()) {
                // Restores only when a backup exists and the database file does not, so an
                // existing database is never merged with the text file.
                if (!dbfile.exists()) {
                    ReadTXT readTXT = new ReadTXT();
                    String data = readTXT.getFileContent(txtpath);
                    // Lazy groups capture size, name and hash from each {size=…,name=…,hash=…}
                    // entry. They are passed to addlikedata reordered as name (group 2), hash
                    // (group 3), size (group 1).
                    String regex = "\\{size=(.*?),name=(.*?),hash=(.*?)\\}";
                    Pattern p = Pattern.compile(regex);
                    Matcher m = p.matcher(data);
                    while (m.find()) {
                        addlikedata(m.group(2), m.group(3), m.group(1));
                    }
                }
            }
        }
    }

    private boolean addlikedata(String name, String hash, String size) {

        // A helper and database are opened and closed for each call, so the many calls during a
        // restore each open the database again.
        MyOpenHelper myOpenHelper = new MyOpenHelper(jxActivity.this);
        SQLiteDatabase database = myOpenHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("hash", hash);
        values.put("size", size);
        // SQLiteDatabase.insert returns the new row id, or -1 when the row is rejected. Only -1
        // becomes false.
        long flag = database.insert("like", null, values);
        database.close();
        myOpenHelper.close();
        if (flag == -1) {
            return false;
        } else {
            return true;
        }

    }

}
