/*
 * Lists video resources returned by a signed search request and, when a row is tapped, fetches a
 * play URL and cookie, then offers playback, an alternate player or a download. The query comes
 * from the launching intent's "q" and "pubdate" extras. getData fills listData from the reply and
 * posts "0" to handler, which refreshes the adapter. A row tap posts the raw JSON reply instead,
 * and handler stores url, cookie and dialogmsg in fields that the dialog buttons read later.
 * Non-VIP users who open the alternate-player menu get a 90-second timer that opens MainActivity
 * unless this screen resumes first.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class VideoBTActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private madaper madaper=new madaper();
    /**
     * Each row map holds the string keys name, hash, size and data, copied from one entry of the
     * search reply. The adapter reads rows by position, so it must be notified after every change
     * to this list.
     */
    private List<Map<String,String>> listData=new ArrayList<Map<String,String>>();
    /**
     * url and cookie come from the latest file lookup reply and are read by the three dialog
     * buttons. videoname is set by the last tapped row. dialogmsg holds the "msg" text from
     * whichever reply arrived last and is shown when the list or the URL comes back empty.
     */
    private String url,cookie,videoname,dialogmsg;
    /**
     * One mHttp instance serves both the search and the file lookup; each request sets a new
     * callback on it.
     */
    private mHttp http=new mHttp();
    private LoginReceiver loginReceiver;

    /**
     * Handles two kinds of message. An obj of "0" means the search reply has filled listData; any
     * other obj is the JSON text of a file lookup. In both cases the progress dialog is dismissed
     * first.
     */
    private MyHandler handler=new MyHandler(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Show.dismiss();
            final String obj=msg.obj.toString();
            if("0".equals(obj)){
                madaper.notifyDataSetChanged();
                // An empty result shows the server message instead. isFinishing() keeps a dialog
                // from being attached to a closing activity's window.
                if(listData.size()==0&&!isFinishing()){
                    Show.showDialog(VideoBTActivity.this,"提示",dialogmsg);
                }
            }else{
                JSONObject jsonObject= null;
                try {
                    jsonObject = new JSONObject(obj);
                    url=jsonObject.getString("url");
                    // A url without "http" anywhere in it is treated as encrypted and decoded with
                    // RC4.decry_RC4 and the fixed key. A url that already contains "http" is used
                    // as is.
                    if(url.indexOf("http")==-1){
                        url= RC4.decry_RC4(url,"RC4_KEY_PLACEHOLDER");
                    }
                    cookie=jsonObject.getString("cookie");
                    dialogmsg=jsonObject.getString("msg");
                    // An empty url means no file is available, so only the server message is
                    // shown.
                    if(TextUtils.isEmpty(url)&&!isFinishing()){
                        Show.showDialog(VideoBTActivity.this,"提示",dialogmsg);
                    }else if(!isFinishing()){
                        AlertDialog alertDialog=new AlertDialog.Builder(VideoBTActivity.this)
                                .setTitle("你想？")
                                .setView(R.layout.dialog)
                                .create();

                        alertDialog.show();

                        // The buttons are looked up after show(), because the dialog's custom
                        // layout is attached to its window only then; before that, findViewById
                        // would return null.
                        Button bt_play=alertDialog.findViewById(R.id.bt_play);
                        Button bt_play2=alertDialog.findViewById(R.id.bt_play2);
                        Button bt_download=alertDialog.findViewById(R.id.bt_download);
                        onclick(bt_play);
                        onclick(bt_play2);
                        onclick(bt_download);
                    }

                } catch (JSONException e) {
                    // A missing "url", "cookie" or "msg" key, or non-JSON text, ends up here and
                    // only produces a toast.
                    e.printStackTrace();
                    Show.showToast(VideoBTActivity.this,"加载失败，请稍后重试");
                }
            }
        }
    };

    /**
     * This handler only delays runnable, so its callbacks can be removed without touching the
     * replies queued on handler.
     */
    private MyHandler handler_playtime=new MyHandler(this);

    /**
     * Runs 90 seconds (90*1000 ms) after a non-VIP user opens the alternate-player menu. It checks
     * VIP status again when it runs, so a user who became VIP in the meantime is not sent away;
     * otherwise it opens MainActivity with msg "play".
     */
    private Runnable runnable=new Runnable() {
        @Override
        public void run() {
            if(!"vip会员".equals(User.getVip())){
                handler_playtime.removeCallbacks(runnable);
                Intent intent=new Intent(VideoBTActivity.this,MainActivity.class);
                intent.putExtra("msg","play");
                startActivity(intent);
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_bt);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);//返回按钮
            actionBar.setTitle("资源列表");
        }
        initView();
        Intent intent=getIntent();
        String name=intent.getStringExtra("q");
        String pubdate=intent.getStringExtra("pubdate");
        // Loading starts only when a "q" extra is present. pubdate may be null and is passed on as
        // given.
        if(name!=null){
            getData(name,pubdate);
        }

        //注册登录广播监听器
        loginReceiver=new LoginReceiver();
        // Any broadcast with action "login" that arrives while this receiver is registered reopens
        // MainActivity; the receiver is unregistered in onDestroy.
        IntentFilter intentFilter=new IntentFilter("login");
        registerReceiver(loginReceiver,intentFilter);
    }

    @Override
    protected void onResume() {
        // Returning to this screen, for example after leaving the alternate player, cancels a
        // pending 90-second redirect.
        handler_playtime.removeCallbacks(runnable);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(loginReceiver);
        // The pending redirect and any queued replies are dropped, so no handler code runs against
        // a destroyed activity.
        handler_playtime.removeCallbacks(runnable);
        handler_playtime.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
    }

    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent intent1=new Intent(VideoBTActivity.this,MainActivity.class);
            startActivity(intent1);
        }
    }

    public void initView(){
        recyclerView=findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(madaper);
    }

    public void getData(String q,String pubdate){
        // The list is cleared and the view refreshed before the request, so stale rows disappear
        // while loading.
        listData.clear();
        madaper.notifyDataSetChanged();
        Show.showProgress(VideoBTActivity.this,"加载中");

        // Seconds since the epoch, e.g. 1,234,567,890 ms gives t = 1,234,567. The same t is sent
        // and signed, so the signature here covers only t.
        long t=new Instant().getMillis()/1000;
        String url="http://203.0.113.16/searchbt.php";
        http.url(url+"?q="+Uri.encode(q)+"&pubdate="+Uri.encode(pubdate)+"&t="+t+"&sign="+Sign.getsign(getApplicationContext(),String.valueOf(t)));

        http.setOnHttpCallBack(new mHttp.onHttpCallBack() {
            @Override
            public void on200(String data) throws JSONException {

                // Every entry of "list" must have name, hash, size and data keys; getString throws
                // JSONException on a missing one, and on200 passes that exception out. Rows are
                // appended one by one, then the "0" message tells handler to refresh.
                JSONObject object=new JSONObject(data);
                JSONArray jsonArray=object.getJSONArray("list");
                dialogmsg=object.getString("msg");
                for(int i=0;i<jsonArray.length();i++){
                    Map<String,String> videodata=new HashMap<String, String>();
                    String name=jsonArray.getJSONObject(i).getString("name");
                    String hash=jsonArray.getJSONObject(i).getString("hash");
                    String size=jsonArray.getJSONObject(i).getString("size");
                    String dataid=jsonArray.getJSONObject(i).getString("data");
                    videodata.put("name",name);
                    videodata.put("hash",hash);
                    videodata.put("size",size);
                    videodata.put("data",dataid);
                    listData.add(videodata);
                }
                Message msg=handler.obtainMessage();
                msg.obj="0";
                handler.sendMessage(msg);
            }

            @Override
            public void onError() {
                Show.dismiss();
                Show.showToast(VideoBTActivity.this,"加载失败，请稍后重试");
            }
        });
    }

    /**
     * Adapter over listData; the item count follows listData.size(), so rows appear only after
     * notifyDataSetChanged.
     */
    private class madaper extends RecyclerView.Adapter<holder>{

        @Override
        public holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(VideoBTActivity.this).inflate(R.layout.jxitem,parent,false);
            return new holder(view);
        }

        @Override
        public void onBindViewHolder(final holder holder, final int position) {
            // Holders are not recycled, so the grey text set on a tapped row stays on that row
            // instead of moving to another row that reuses the view.
            holder.setIsRecyclable(false);
            holder.img_type.setImageResource(R.drawable.type_video);
            holder.name.setText(listData.get(position).get("name"));
            holder.size.setText(listData.get(position).get("size"));
            final String hash=listData.get(position).get("hash");
            final String dataid=listData.get(position).get("data");

            // A tap greys the title, stores its name in videoname and requests the file URL for
            // its hash and data id. Here the signature covers hash followed by t (hash "ab" with t
            // 100 signs "ab100"), and the user token is appended.
            holder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.name.setTextColor(Color.rgb(158,158,158));
                    Show.showProgress(VideoBTActivity.this,"加载中");
                    videoname=listData.get(position).get("name");
                    long t=new Instant().getMillis()/1000;
                    http.url("https://203.0.113.16/fileurl.php?hash="+hash+"&data="+dataid+"&t="+t+"&sign="+Sign.getsign(getApplicationContext(),hash+t)+"&token="+User.getToken());

                    http.setOnHttpCallBack(new mHttp.onHttpCallBack() {
                        @Override
                        public void on200(String data) {
                            // The reply is forwarded unparsed; handler treats it as a file reply
                            // because it is not "0".
                            Message msg=handler.obtainMessage();
                            msg.obj=data;
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onError() {
                            Show.dismiss();
                            Show.showToast(VideoBTActivity.this,"加载失败，请稍后重试");
                        }
                    });

                }
            });
        }

        @Override
        public int getItemCount() {
            return listData.size();
        }
    }

    /**
     * Caches the row views from the item layout; item is the container that takes the click.
     */
    private class holder extends RecyclerView.ViewHolder{
        TextView name,size;
        ImageView img_type;
        LinearLayout item;
        public holder(View itemView) {
            super(itemView);
            img_type=itemView.findViewById(R.id.img_type);
            name=itemView.findViewById(R.id.name);
            size=itemView.findViewById(R.id.size);
            item=itemView.findViewById(R.id.jx_zy);
        }
    }

    /**
     * Attaches a listener to one of the three dialog buttons and branches on its id. It relies on
     * url, cookie and videoname having been set by the latest reply.
     */
    public void onclick(View view){

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (view.getId()){

                    case R.id.bt_play:
                        // Opens the main player with the stored name, url and cookie.
                        Intent intent=new Intent(VideoBTActivity.this,VideoPlayActivity.class);
                        intent.putExtra("name",videoname);
                        intent.putExtra("url",url);
                        intent.putExtra("cookie",cookie);
                        startActivity(intent);

                        break;

                    case R.id.bt_play2:

                        // For non-VIP users the 90-second redirect is scheduled as soon as this
                        // menu opens, whatever they choose next.
                        if(!"vip会员".equals(User.getVip())){
                            handler_playtime.postDelayed(runnable,90*1000);
                        }
                        // A single-element array lets the choice listener change the URL that the
                        // buttons read later, since anonymous classes can only capture final
                        // locals. It starts as url, matching the preselected index 0.
                        final String[] playurl={url};
                        new AlertDialog.Builder(VideoBTActivity.this)
                                .setTitle("不同线路播放速度可能不同")
                                .setSingleChoiceItems(new String[]{"线路A","线路B","线路C","线路D"}, 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Choices 1 to 3 replace every occurrence in url of the
                                        // "host" query parameter's value with a fixed host name;
                                        // e.g. with host=x.example, each "x.example" in url is
                                        // replaced. This needs url to carry a host parameter. Each
                                        // choice starts again from url, not from the previous
                                        // choice.
                                        Uri uri=Uri.parse(url);
                                        if(which==0){
                                            playurl[0]=url;
                                        }else if(which==1){
                                            playurl[0]=url.replace(uri.getQueryParameter("host"),"sh-download.weiyun.com");
                                        }else if(which==2){
                                            playurl[0]=url.replace(uri.getQueryParameter("host"),"tj-download.weiyun.com");
                                        }else if(which==3){
                                            playurl[0]=url.replace(uri.getQueryParameter("host"),"cq-download.weiyun.com");
                                        }
                                    }
                                })
                                .setNeutralButton("自带备用播放器", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //自带播放器
                                        if(TbsVideo.canUseTbsPlayer(VideoBTActivity.this)){
                                            Bundle bundle=new Bundle();
                                            bundle.putInt("screenMode",102);
                                            TbsVideo.openVideo(VideoBTActivity.this,playurl[0],bundle);

                                        }else{
                                            Show.showDialog(VideoBTActivity.this,"提示","备用播放器加载失败，请尝试清除软件数据和缓存重试或者用主播放器播放（清除数据缓存不会清除收藏资源但会清除登录数据，请确保已经记住自己账号和密码）","去清除数据缓存",new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    //跳转到应用设置以清除数据缓存
                                                    simpleSetting(VideoBTActivity.this);
                                                }
                                            });

                                        }
                                    }
                                })
                                .setNegativeButton("QQ浏览器播放（支持投屏）", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //使用QQ浏览器默认打开
                                        if("vip会员".equals(User.getVip())) {
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setDataAndType(Uri.parse(playurl[0]),"video/*");
                                                intent.setClassName("com.tencent.mtt","com.tencent.mtt.browser.video.H5VideoThrdcallActivity");
                                                startActivity(intent);
                                            }catch (Exception e){
                                                Show.showToast(VideoBTActivity.this,"请先下载安装QQ浏览器后再使用此功能");
                                            }
                                        }else{
                                            Show.showDialog(VideoBTActivity.this,"提示","你还不是vip会员，不能使用此功能，开通vip即可解除限制。");
                                        }

                                    }
                                })
                                .create().show();

                        break;

                    case R.id.bt_download:

                        // Download is VIP-only. The line choice works as in bt_play2, and the
                        // chosen URL goes to Download together with videoname and cookie.
                        if("vip会员".equals(User.getVip())) {
                            final String[] downloadurl = {url};
                            new AlertDialog.Builder(VideoBTActivity.this)
                                    .setTitle("不同线路下载速度可能不同")
                                    .setSingleChoiceItems(new String[]{"线路A", "线路B", "线路C", "线路D"}, 0, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Uri uri = Uri.parse(url);
                                            if (which == 0) {
                                                downloadurl[0] = url;
                                            } else if (which == 1) {
                                                downloadurl[0] = url.replace(uri.getQueryParameter("host"), "sh-download.weiyun.com");
                                            } else if (which == 2) {
                                                downloadurl[0] = url.replace(uri.getQueryParameter("host"), "tj-download.weiyun.com");
                                            } else if (which == 3) {
                                                downloadurl[0] = url.replace(uri.getQueryParameter("host"), "cq-download.weiyun.com");
                                            }
                                        }
                                    })
                                    .setNegativeButton("下载", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            Intent intent = new Intent(VideoBTActivity.this, Download.class);
                                            intent.putExtra("name", videoname);
                                            intent.putExtra("downloadurl", downloadurl[0]);
                                            intent.putExtra("cookie", cookie);
                                            startActivity(intent);
                                        }
                                    })
                                    .create().show();
                        }else{
                            Show.showDialog(VideoBTActivity.this,"提示","你还不是vip会员，不能使用此功能，开通vip即可解除限制。");
                        }

                        break;

                }
            }
        });
    }

    /**
     * Opens this app's details page in system settings; FLAG_ACTIVITY_NEW_TASK lets it start from
     * any Context, not only an activity. API 9 and above use ACTION_APPLICATION_DETAILS_SETTINGS.
     * Older versions use the legacy InstalledAppDetails component with a package-name extra. If
     * anything throws, it falls back to the general settings screen.
     */
    public static void simpleSetting(Context context) {
        Intent intent = new Intent();
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings",
                        "com.android.settings.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName",
                        context.getPackageName());
            }
            context.startActivity(intent);
        } catch (Exception ex) {
            //如果出现异常，则跳转到系统设置界面
            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    //内部类需要弱引用的自定义MyHandler
    private static class MyHandler extends Handler {
        //弱引用
        private final WeakReference<VideoBTActivity> mActivity;

        /**
         * Holds the activity through a WeakReference, so messages waiting in the queue do not keep
         * a closed activity in memory. handleMessage returns at once once the activity has been
         * collected, and does nothing else in this base class.
         */
        public MyHandler(VideoBTActivity activity) {
            mActivity =new WeakReference<VideoBTActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoBTActivity activity=mActivity.get();
            if(activity==null){
                return;
            }
        }
    }

}
