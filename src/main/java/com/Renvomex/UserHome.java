/*
 * A custom LinearLayout that serves as the signed-in user's page: it shows account type, name and
 * expiry, and offers a four-row menu for redeeming points, buying VIP, sharing and contacting
 * support. Account data is read from and written to the static User store. Network replies from
 * mHttp are handed to two Handlers, which update User and the views. After setUserMsg, a
 * self-reposting Runnable refreshes the account every 20 seconds and signs the user out if the
 * server reports a newer login counter. A "pay" broadcast receiver also triggers a refresh, and
 * zxgb must be called to unregister it.
 */
package com.Renvomex;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lzy.okserver.download.DownloadManager;
import com.lzy.okserver.download.DownloadService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class UserHome extends LinearLayout{
    /**
     * Kept for inflating the layout, starting activities, reaching system services and registering
     * the receiver; the layout is inflated with the same context.
     */
    private Context context;
    private Button bt_tc;
    private TextView user_type,user_name,user_time;
    private List<Map<String, Object>> listdata;
    private ListView listView;
    /**
     * Host callback fired when this view signs out or the user is kicked. It is never
     * null-checked, so setOnClickListener must be called before either can happen.
     */
    private onClickListener onClickListener;
    /**
     * Runs the polling Runnable. It is created on the thread that builds the view, so the posted
     * work runs on that thread's looper.
     */
    private Handler handler_jt=new Handler();
    /**
     * Holds the current polling task so that polluser(-1) can remove exactly that instance from
     * handler_jt.
     */
    private Runnable runnable;
    /**
     * Used only to skip refresh requests while getActiveNetworkInfo() returns null.
     */
    private ConnectivityManager manager ;
    private PayReceiver payReceiver;
    private AlertDialog dialog;
    interface onClickListener{
        void onback();
    }
    /**
     * initData must run before initView, because the adapter built there takes listdata. The
     * receiver is registered last and stays registered until zxgb is called with a context that
     * can unregister it.
     */
    public UserHome(Context context){
        super(context);
        this.context=context;
        LayoutInflater.from(context).inflate(R.layout.userhome,this,true);
        initData();
        initView();
        manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        payReceiver=new PayReceiver();
        context.registerReceiver(payReceiver,new IntentFilter("pay"));
    }
    /**
     * Must be called when the view is discarded, or the registration made in the constructor stays
     * alive. The null check only guards against a receiver that was never created.
     */
    public void zxgb(Context context){
        if(payReceiver!=null){
            context.unregisterReceiver(payReceiver);
        }
    }
    public void initView(){
        user_type=findViewById(R.id.user_type);
        user_name=findViewById(R.id.user_name);
        user_time=findViewById(R.id.user_time);
        listView=findViewById(R.id.listview);
        bt_tc=findViewById(R.id.bt_tc);
        // The from-keys "img" and "text" must match the map keys written in initData, or the rows
        // render empty.
        SimpleAdapter simpleAdapter =new SimpleAdapter(context,listdata,R.layout.userhomeitem,new String[]{"img","text"},new int[]{R.id.img,R.id.text});
        listView.setAdapter(simpleAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is the row index in listdata, so the order of rows in initData
                // decides which action each row runs.
                itemtouch(position);
            }
        });
        user_name.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(null, user_name.getText().toString());
                cm.setPrimaryClip(clipData);
                Show.showToast(context,"账号已复制");
            }
        });
        // Returning true consumes the long press, so the plain click handler does not copy the
        // name a second time.
        user_name.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(null, user_name.getText().toString());
                cm.setPrimaryClip(clipData);
                Show.showToast(context,"账号已复制");
                return true;
            }
        });
        // Logout clears every User field to an empty string, stops polling and pauses downloads
        // before hiding the view and handing control back to the host.
        bt_tc.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                User.setUsername("");
                User.setVip("");
                User.setJifen("");
                User.setUsertime("");
                User.setLogin("");
                User.setUserid("");
                User.setToken("");
                polluser(-1);
                setVisibility(GONE);
                pausedownload();
                onClickListener.onback();

            }
        });

    }

    public void setOnClickListener(UserHome.onClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Rows 0 to 3 open the points-exchange dialog, the VIP purchase dialog, the system share sheet
     * and a support contact link. Any other position does nothing.
     */
    public void itemtouch(int position){
        switch (position){
            case 0:
                String[] ss={"1天vip/100积分","1周vip/500积分","1月vip/1500积分"};
                // A one-element array lets the anonymous listener write the selection. It starts
                // at 0 to match the item pre-checked by setSingleChoiceItems, so pressing the
                // button without touching the list redeems option 0.
                final int[] choice=new int[1];
                dialog =new AlertDialog.Builder(context).setTitle("当前积分："+User.getJifen()).setSingleChoiceItems(ss, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choice[0] =which;
                    }
                }).setNegativeButton("兑换", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        upjifen(choice[0]);
                    }
                }).setPositiveButton("获取积分", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Show.showDialog(context,"提醒","由于第三方广告平台没有什么积分任务了，所以关闭了积分获取功能，账户里还有积分的用户建议尽快使用，以后可能会把整个积分功能关闭，需要开通vip请直接充值。");
                    }
                }).create();

                dialog.show();
                // Buttons exist only after show(), which is why the colour is applied after the
                // dialog is displayed.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.rgb(26, 187, 155));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.rgb(26, 187, 155));
                break;
            case 1:
                String[] s={"2周vip/6元","1月vip/10元","半年vip/45元","1年vip/80元"};
                final int[] whichchoice=new int[1];
                // This local dialog shadows the field of the same name, so the field keeps
                // pointing at the last points dialog.
                final AlertDialog dialog=new AlertDialog.Builder(context).setTitle("选择套餐").setSingleChoiceItems(s, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        whichchoice[0]=which;
                    }
                }).setNegativeButton("立即开通", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // whichchoice[0] defaults to 0, so an untouched list buys the two-week
                        // plan.
                        getVip(whichchoice[0]);
                    }
                }).create();
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.rgb(26, 187, 155));
                break;
            case 2:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "So库app看片神器,最新资源,磁力一键离线下载,还可以云播,点击下载"+ SetTing.url);
                sendIntent.setType("text/plain");
                // Started directly, without a chooser; the shared text ends with SetTing.url
                // appended.
                context.startActivity(sendIntent);
                break;
            case 3:
                try {
                    // If no installed app handles this custom-scheme link, startActivity throws
                    // and the toast is shown instead.
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=123456789&card_type=person&source=sharecard")));
                } catch (Exception e) {
                    Show.showToast(context,"未安装手机QQ，请安装后再试");
                }
                break;
        }
    }
    /**
     * Maps the dialog index to the subject and amount extras passed to payActivity. For example,
     * index 2 sends "半年vip" and "45.00". An index outside 0 to 3 still starts payActivity, but
     * with no extras at all.
     */
    public void getVip(int position){
        Intent intent=new Intent(context,payActivity.class);
        switch (position){
            case 0:
                intent.putExtra("id",User.getUserid());
                intent.putExtra("name",User.getUsername());
                intent.putExtra("subject","2周vip");
                intent.putExtra("amount","6.00");
                break;
            case 1:
                intent.putExtra("id",User.getUserid());
                intent.putExtra("name",User.getUsername());
                intent.putExtra("subject","一月vip");
                intent.putExtra("amount","10.00");
                break;
            case 2:
                intent.putExtra("id",User.getUserid());
                intent.putExtra("name",User.getUsername());
                intent.putExtra("subject","半年vip");
                intent.putExtra("amount","45.00");
                break;
            case 3:
                intent.putExtra("id",User.getUserid());
                intent.putExtra("name",User.getUsername());
                intent.putExtra("subject","一年vip");
                intent.putExtra("amount","80.00");
                break;
        }
        context.startActivity(intent);
    }
    /**
     * index is the points option chosen in the dialog, sent as type. The request carries the user
     * id, the current time in seconds and a signature computed over that time.
     */
    public void upjifen(int index){
        mHttp http=new mHttp();
        long time=new Instant().getMillis()/1000L;
        http.url("http://203.0.113.10/user/upjifen.php?userid="+User.getUserid()+"&type="+index+"&t="+time+"&sign="+Sign.getsign(context,String.valueOf(time)));
        http.setOnHttpCallBack(new mHttp.onHttpCallBack() {
            @Override
            public void on200(String json) throws JSONException {
                // The reply body is forwarded to handler, so the dialog and the follow-up refresh
                // run on the handler's looper thread. Failures are ignored silently.
                Message message=handler.obtainMessage();
                message.obj=json;
                handler.sendMessage(message);
            }

            @Override
            public void onError() {

            }
        });
    }
    /**
     * Requests the current account record with type=5, signed the same way as upjifen, and hands
     * the body to handler_newuser.
     */
    public void getuser(){
        mHttp http=new mHttp();
        long time=new Instant().getMillis()/1000L;
        http.url("http://203.0.113.10/user/user.php?type=5&userid="+User.getUserid()+"&t="+time+"&sign="+Sign.getsign(context,String.valueOf(time)));
        http.setOnHttpCallBack(new mHttp.onHttpCallBack() {
            @Override
            public void on200(String json) throws JSONException {
                Message message=handler_newuser.obtainMessage();
                message.obj=json;
                handler_newuser.sendMessage(message);
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * The arrays are parallel, so icon[i] and title[i] form row i. The loop length comes from
     * icon, and title must be at least as long.
     */
    public void initData(){
        listdata=new ArrayList<>();
        int[] icon={R.drawable.jifen,R.drawable.vip,R.drawable.share,R.drawable.user_qq};
        String[] title={"积分兑换","开通vip","分享app","联系客服"};
        for(int i=0; i<icon.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("img",icon[i]);
            map.put("text",title[i]);
            listdata.add(map);
        }
    }
    /**
     * Fills the header from User and then starts polling. Calling it again while polling is
     * already running posts a second task, and only the newest one can later be removed.
     */
    public void setUserMsg(){
        user_type.setText(User.getVip());
        user_name.setText(User.getUsername());
        // Only this exact string skips the date parsing and shows the expired label. Any other
        // value goes through getTime, which needs a numeric string.
        if("8888888888".equals(User.getUsertime())){
            user_time.setText("到期时间：已到期");
        }else {
            user_time.setText("到期时间：" + getTime(User.getUsertime()));
        }
        polluser(0);
    }
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                JSONObject jsonObject=new JSONObject(msg.obj.toString());
                // Shows the server's "msg" text for the points redemption, then refreshes the
                // account so the points and VIP fields match the server.
                Show.showDialog(context,"提示",jsonObject.get("msg").toString(),"确定");
                getuser();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    Handler handler_newuser =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                        JSONObject jsonObject=new JSONObject(msg.obj.toString());
                        // "0".equals only matches when the parsed "cod" value is the string "0".
                        // Any other reply leaves User and the views untouched.
                        if("0".equals(jsonObject.get("cod"))){
                            // a higher login counter means the account was signed in elsewhere
                            int login_old=Integer.parseInt(User.getLogin());
                            int login_new=Integer.parseInt(jsonObject.get("login").toString());
                            if(login_new>login_old){
                                // The kick-out path clears User like logout does, then
                                // additionally shows a notice and broadcasts "login" so other
                                // listeners can react.
                                setVisibility(GONE);
                                User.setUsername("");
                                User.setVip("");
                                User.setJifen("");
                                User.setUsertime("");
                                User.setLogin("");
                                User.setUserid("");
                                User.setToken("");
                                onClickListener.onback();
                                pausedownload();
                                Show.showDialog(context, "提示", "此账号已在别处登录,你已被踢下线，如果不是本人操作，请尽快修改登录密码，重新登录。如果多次异常登录可能会导致封号");
                                polluser(-1);
                                context.sendBroadcast(new Intent(("login")));
                            }else {
                                // Not kicked: every User field is overwritten from the reply, and
                                // the header is refreshed the same way setUserMsg does, without
                                // restarting polling.
                                User.setUsername(jsonObject.get("username").toString());
                                User.setVip(jsonObject.get("vip").toString());
                                User.setJifen(jsonObject.get("jifen").toString());
                                User.setUsertime(jsonObject.get("time").toString());
                                User.setLogin(jsonObject.get("login").toString());
                                User.setUserid(jsonObject.get("userid").toString());
                                User.setToken(jsonObject.get("token").toString());
                                user_type.setText(User.getVip());
                                user_name.setText(User.getUsername());
                                if("8888888888".equals(User.getUsertime())){
                                    user_time.setText("到期时间：已到期");
                                }else {
                                    user_time.setText("到期时间：" + getTime(User.getUsertime()));
                                }
                            }
                        }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    // 0 starts polling the user info every 20 seconds, any other value stops it
    private void polluser(int i) {
        if(i==0) {
            runnable=new Runnable() {
                @Override
                public void run() {
                    // The task checks the network and user id on each run but reposts itself
                    // unconditionally, so it keeps running after logout until polluser(-1) removes
                    // it.
                    if (manager.getActiveNetworkInfo() != null&&!TextUtils.isEmpty(User.getUserid())) {
                        getuser();
                    }
                    handler_jt.postDelayed(this,20000);
                }
            };
            // The first refresh happens 20 seconds after starting, not immediately.
            handler_jt.postDelayed(runnable,20000);
        }else {
            handler_jt.removeCallbacks(runnable);
        }
    }
    // formats a unix timestamp in seconds as UTC+8 local time
    public String getTime(String time){
        // Fractions are dropped before the seconds are added. For example, "3600.9" becomes 3600,
        // and the result is "1970-01-01 09:00:00".
        int seconds=(int)Double.parseDouble(time);
        // Joda-Time's Android time-zone data has to be initialised before parse. The call repeats
        // on every formatting.
        JodaTimeAndroid.init(context);
        DateTimeFormatter formatter= DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss") ;
        String dateStr = "1970-01-01 08:00:00" ;
        DateTime dateTime = DateTime.parse(dateStr,formatter).plusSeconds(seconds);
        return dateTime.toString("yyyy-MM-dd HH:mm:ss");
    }
    /**
     * Any "pay" broadcast causes a full account refresh through getuser, which then picks up new
     * VIP status or points.
     */
    private class PayReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            getuser();

        }
    }
    private void pausedownload(){
        DownloadManager downloadManager=DownloadService.getDownloadManager();
        // Calls pauseAllTask only when the download manager holds at least one task.
        if(downloadManager.getAllTask().size()>0){
            downloadManager.pauseAllTask();
        }
    }
}
