/*
 * Shows the entries of one resource, fetched by a key from the launching intent, as a tappable
 * list and lets the user play or download the chosen entry. getData sends a signed request, fills
 * two parallel lists from the JSON reply and posts a message whose handler refreshes the adapter;
 * rows come from the second list only. Tapping a row stores the chosen play URL, download URL and
 * name in fields, then opens a dialog whose three buttons are wired by onclick and read those
 * fields. A "login" broadcast, registered for the activity's lifetime, opens MainActivity.
 */
package com.Renvomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.smtt.sdk.TbsVideo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Instant;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideodataActivity extends AppCompatActivity {


    private RecyclerView recyclerView;
    /**
     * Shared by the RecyclerView; its item count and rows come from list2Data, so every change to
     * that list needs a notifyDataSetChanged.
     */
    private VideoAdapter adapter = new VideoAdapter();
    /**
     * Entries from the reply's "list1" array, each a map with "name" and "url"; read only for the
     * download URL, and only when it has exactly as many entries as list2Data so indexes line up.
     */
    private List<Map<String,String>> list1Data= new ArrayList<>();
    /**
     * Entries from the reply's "list2" array; these are the visible rows, and their "url" is what
     * the play buttons open.
     */
    private List<Map<String,String>> list2Data= new ArrayList<>();
    private mHttp http = new mHttp();
    /**
     * Play URL of the last tapped row; getData's local url shadows this field, so it is set only
     * in the row click listener and is null until a row is tapped.
     */
    private String url;
    /**
     * Starts as the intent's "name" extra and becomes that extra plus the tapped row's name, e.g.
     * "Show" and "EP01" give "ShowEP01", which the download button sends on as "ShowEP01.mp4".
     */
    private String videoname;
    private String downloadurl;
    /**
     * The reply's "msg" text, shown in a dialog only when the reply has no list2 entries.
     */
    private String dialogmsg;
    private LoginReceiver loginReceiver = new LoginReceiver();
    /**
     * Built in a field initializer, so the Handler binds to the looper of the thread that
     * constructs the activity and handleMessage runs there, where adapter and dialog work is
     * allowed.
     */
    private MyHandler handler=new MyHandler(this){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Closes the progress shown by getData; on a failed request onError closes it instead.
            Show.dismiss();
            if("0".equals(msg.obj.toString())){
                adapter.notifyDataSetChanged();
                // isFinishing keeps the reminder dialog from being opened on an activity that is
                // already on its way out.
                if(list2Data.size()==0&&!isFinishing()){
                    Show.showDialog(VideodataActivity.this,"提醒",dialogmsg);
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videodata);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("资源详情");
        }
        initView();


        // Without a "key" extra no request is made and the list stays empty.
        String key= getIntent().getStringExtra("key");
        videoname=getIntent().getStringExtra("name");
        if(key!=null) {
            getData(key);
        }

        // Paired with the unregister in onDestroy; any broadcast with action "login" while the
        // activity exists reaches LoginReceiver.
        IntentFilter intentFilter = new IntentFilter("login");
        registerReceiver(loginReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(loginReceiver);
        // Drops messages still queued so a reply handled after destruction does not refresh the
        // adapter or open a dialog.
        handler.removeCallbacksAndMessages(null);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate simply closes this screen.
        if(item.getItemId()==android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void initView(){
        recyclerView= findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }
    public void getData(String key){
        // Both lists are cleared and the adapter refreshed before loading, so rows from an earlier
        // key disappear while the progress is shown.
        list1Data.clear();
        list2Data.clear();
        adapter.notifyDataSetChanged();
        Show.showProgress(this,"加载中");
        // the request is signed with the current time in seconds
        Instant instant= new Instant();
        long t= instant.getMillis()/1000;
        // The timestamp t is sent next to the signature Sign.getsign computes from it, so both
        // must come from the same value.
        String url="http://203.0.113.16/search.php?type=2&key="+key+"&t="+t+"&sign="+ Sign.getsign(getApplicationContext(),String.valueOf(t));
        http.url(url);
        http.setOnHttpCallBack(new mHttp.onHttpCallBack() {
            @Override
            public void on200(String res) throws JSONException {

                // The reply must carry "list1", "list2" and "msg"; getJSONArray and getString
                // throw JSONException otherwise, which on200 passes on to its caller.
                JSONObject jsonObject = new JSONObject(res);
                JSONArray list1 = jsonObject.getJSONArray("list1");
                dialogmsg=jsonObject.getString("msg");
                for(int i = 0; i<list1.length(); i++){
                    Map<String,String> map=new HashMap<>();
                    String name=list1.getJSONObject(i).getString("name");
                    String url=list1.getJSONObject(i).getString("url");
                    map.put("name",name);
                    map.put("url",url);
                    list1Data.add(map);

                }
                JSONArray list2 = jsonObject.getJSONArray("list2");
                for(int i = 0; i<list2.length(); i++){
                    Map<String,String> map=new HashMap<>();
                    String name=list2.getJSONObject(i).getString("name");
                    String url=list2.getJSONObject(i).getString("url");
                    map.put("name",name);
                    map.put("url",url);
                    list2Data.add(map);

                }
                // The lists are filled here but the adapter is only told through the handler; the
                // payload "0" is the one value its handleMessage acts on.
                Message msg=handler.obtainMessage();
                msg.obj="0";
                handler.sendMessage(msg);
            }

            @Override
            public void onError() {
                // Closes the progress and shows a retry toast; the lists stay empty as getData
                // left them.
                Show.dismiss();
                Show.showToast(VideodataActivity.this,"加载失败，请稍后重试");
            }
        });
    }

    /**
     * Attaches the shared click logic to one of the row dialog's buttons; the listener dispatches
     * on the clicked view's id and reads url, downloadurl and videoname as set by the last row
     * tap.
     */
    public void onclick(View v){
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent;
                switch (v.getId()){
                    case R.id.bt_play:
                        mIntent = new Intent("android.intent.action.VIEW");
                        mIntent.setDataAndType(Uri.parse(url), "video/*");
                        startActivity(mIntent);
                        break;
                    case R.id.bt_play2:
                        new AlertDialog.Builder(VideodataActivity.this).setTitle("提示").setMessage("备用播放器提供两个选择，一个是自带的备用播放器，另一个是调用QQ浏览器的播放器（QQ浏览器支持投屏，投屏之后请关闭QQ浏览器的播放器以防占用网速）").setNeutralButton("自带备用播放器", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The TBS SDK player is used only when canUseTbsPlayer allows it;
                                // otherwise the user is offered a shortcut to this app's settings
                                // through simpleSetting.
                                if (TbsVideo.canUseTbsPlayer(VideodataActivity.this)) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("screenMode", 102);
                                    TbsVideo.openVideo(VideodataActivity.this, url, bundle);

                                } else {
                                    Show.showDialog(VideodataActivity.this, "提示", "备用播放器加载失败，请尝试清除软件数据和缓存重试或者用主播放器播放（清除数据缓存不会清除收藏资源但会清除登录数据，请确保已经记住自己账号和密码）", "去清除数据缓存", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            simpleSetting(VideodataActivity.this);
                                        }
                                    });
                                }
                            }
                        }).setNegativeButton("QQ浏览器播放（支持投屏）", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent intent = new Intent("android.intent.action.VIEW");
                                    intent.setDataAndType(Uri.parse(url), "video/*");
                                    // An explicit class name targets one external app's video
                                    // activity; if that app is absent, startActivity throws and
                                    // the catch shows an install hint.
                                    intent.setClassName("com.tencent.mtt", "com.tencent.mtt.browser.video.H5VideoThrdcallActivity");
                                    startActivity(intent);
                                }
                                catch (Exception e){
                                    Show.showToast(VideodataActivity.this,"请先下载安装QQ浏览器后再使用此功能");
                                }
                            }
                        }).create().show();


                        break;
                    case R.id.bt_download:
                        // Null means no download URL was stored, e.g. the two lists differed in
                        // length; any URL containing ".m3u8", such as "a/b.m3u8?x", is refused as
                        // well.
                        if(downloadurl==null||downloadurl.indexOf(".m3u8")>-1){
                            Show.showToast(VideodataActivity.this,"此资源不支持下载。");
                        }
                        else {
                            // Download receives the file name with ".mp4" appended, the URL and an
                            // empty cookie.
                            Intent intent = new Intent(VideodataActivity.this, Download.class);
                            intent.putExtra("name", videoname + ".mp4");
                            intent.putExtra("downloadurl", downloadurl);
                            intent.putExtra("cookie", "");
                            startActivity(intent);
                        }
                        break;
                }
            }
        });

    }

    /**
     * Holds the icon and name views of one videodataitem row.
     */
    private class VideoHolder extends RecyclerView.ViewHolder{
        ImageView img_type;
        TextView tv_name;
        public VideoHolder(View itemView) {
            super(itemView);
            img_type= itemView.findViewById(R.id.img_type);
            tv_name= itemView.findViewById(R.id.tv_name);
        }
    }

    private class VideoAdapter  extends RecyclerView.Adapter<VideoHolder>{

        @Override
        public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(VideodataActivity.this).inflate(R.layout.videodataitem,parent,false);
            return new VideoHolder(view);
        }

        @Override
        public void onBindViewHolder(final VideoHolder holder, final int position) {
            holder.img_type.setImageResource(R.drawable.type_video);
            // position indexes list2Data, so the adapter must be refreshed whenever that list
            // changes or this lookup can go out of range.
            holder.tv_name.setText(list2Data.get(position).get("name"));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Greys the tapped row's name as a mark that it was opened.
                    holder.tv_name.setTextColor(Color.rgb(158,158,158));
                    videoname=getIntent().getStringExtra("name")+list2Data.get(position).get("name");
                    url=list2Data.get(position).get("url");
                    // Example: with three list1 and three list2 entries, tapping row 1 takes
                    // list1's row 1 url; with two list1 entries, downloadurl keeps whatever it
                    // held before.
                    if(list1Data.size()==list2Data.size()){
                        downloadurl=list1Data.get(position).get("url");
                    }
                    final AlertDialog dialog = new AlertDialog.Builder(VideodataActivity.this).setTitle("你想？").setView(R.layout.dialog).create();
                    // show() runs before findViewById so the layout given to setView is in place
                    // and the three buttons can be looked up.
                    dialog.show();
                    Button bt_play = dialog.findViewById(R.id.bt_play);
                    Button bt_play2 = dialog.findViewById(R.id.bt_play2);
                    Button bt_download = dialog.findViewById(R.id.bt_download);
                    onclick(bt_play);
                    onclick(bt_play2);
                    onclick(bt_download);

                }
            });

        }

        @Override
        public int getItemCount() {
            return list2Data.size();
        }
    }
    /**
     * Keeps only a weak reference to the activity; its own handleMessage does nothing beyond
     * checking that reference.
     */
    private static class MyHandler extends Handler {
                private final WeakReference<VideodataActivity> mActivity;

                public MyHandler(VideodataActivity activity) {
                    mActivity = new WeakReference<VideodataActivity>(activity);
                }
        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() == null) {
                return;
            }
        }
    }
    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Opens MainActivity on top of this screen for every received "login" broadcast; this
            // activity is not finished.
            startActivity(new Intent(VideodataActivity.this,MainActivity.class));
        }
    }
    /**
     * Opens the system page with this app's details, falling back to the general settings screen.
     */
    public static void simpleSetting(Context context) {
        Intent intent = new Intent();
        try {
            // NEW_TASK lets the intent be started from any Context, not only an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // On API 9 and up the public details action is used; the else-if covers every lower
            // level, where the legacy settings activity is named directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
            }
            context.startActivity(intent);
        } catch (Exception e) {
            intent = new Intent(Settings.ACTION_SETTINGS);
            context.startActivity(intent);

        }
    }
}
