/*
 * Runs a video search screen backed by a signed HTTP search endpoint. A submitted query or a
 * pull-to-refresh calls getdata, which clears the list and sends a request whose response body is
 * passed to handler. The handler parses the JSON into listdata, the list of string maps that
 * mAdapter binds into cards; tapping a card opens VideodataActivity. When the server reports no
 * results, a dialog can offer another app, which is either opened as a web page or downloaded by
 * Downdoing and handed to the package installer. searchView stays null until the options menu has
 * been created.
 */
package com.Renvomex;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.joda.time.Instant;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    /**
     * Search results, one map per item with the keys imgurl, name, time, info and id. The handler
     * appends to it, getdata clears it, and mAdapter reads it by position.
     */
    private List<Map<String, String>> listdata = new ArrayList<>();
    private SearchView searchView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView listview;
    private mAdapter madapter = new mAdapter();
    /**
     * Banner made visible only when SetTing.ciliapp_url is non-empty; tapping it offers the same
     * download as the no-results dialog.
     */
    private CardView cilis_view;
    private TextView cilis_msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        getSupportActionBar().setTitle("影视搜索");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initView();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (searchView != null) {
            // An empty result list leaves the search box expanded for typing; once results exist
            // it collapses so the list is visible.
            if (listdata.size() == 0) {
                searchView.setIconified(false);
            } else {
                searchView.setIconified(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (searchView != null) {
            // Same rule as onRestart; onResume runs after onRestart as well, so it also covers a
            // plain return to the screen.
            if (listdata.size() == 0) {
                searchView.setIconified(false);
            } else {
                searchView.setIconified(true);
            }
        }
    }

    /**
     * Runs on the thread that created the activity, so the network callback passes the raw body
     * here and views are updated from this thread. A "cod" of "0" means success and fills
     * listdata; any other code shows either the download offer or the server's "msg" in a dialog.
     */
    private MyHandler handler = new MyHandler(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Stops the spinner started by onQueryTextSubmit or by the swipe gesture.
            refreshLayout.setRefreshing(false);
            madapter.notifyDataSetChanged();
            JSONObject json = null;
            try {
                // msg.obj is the body set in on200. Malformed JSON or a missing key jumps to the
                // catch, and entries added before the failing one stay in listdata.
                json = new JSONObject(msg.obj.toString());
                // cod is compared as text, so a numeric 0 and the string "0" both count as
                // success.
                if ("0".equals(json.get("cod").toString())) {
                    JSONArray jsonArray = json.getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Map<String, String> map = new HashMap<>();
                        map.put("imgurl", jsonArray.getJSONObject(i).getString("v_pic"));
                        map.put("name", jsonArray.getJSONObject(i).getString("v_name"));
                        map.put("time", jsonArray.getJSONObject(i).getString("v_addtime"));
                        map.put("info", jsonArray.getJSONObject(i).getString("v_note"));
                        map.put("id", jsonArray.getJSONObject(i).getString("v_id"));
                        listdata.add(map);
                    }
                } else {
                    // The download offer needs three things: GetAppInfo().get returns false for
                    // com.clss, a download URL is configured, and the activity is not finishing,
                    // because a dialog cannot be shown on an activity that is being torn down.
                    if (!new GetAppInfo().get(SearchActivity.this, "com.clss") && !"".equals(SetTing.ciliapp_url) && !SearchActivity.this.isFinishing()) {
                        Show.showDialog(SearchActivity.this, "提示", "没有找到相关资源，建议下载安装" + RC4.decry_RC4("658bba67cd97", "strkey") + "搜索软件搜索全网资源", "立即下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // A URL without ".apk", or a device whose brand CheckOPPO matches,
                                // opens the fixed download page in a browser; otherwise Downdoing
                                // fetches the file inside the app.
                                if(SetTing.ciliapp_url.indexOf(".apk") == -1 || CheckOPPO()){
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://download.example/"));
                                    startActivity(intent);
                                } else {
                                    Downdoing(SetTing.ciliapp_url);
                                    Show.showToast(SearchActivity.this, "正在下载...");
                                }
                            }
                        });
                    } else if (!SearchActivity.this.isFinishing()) {
                        Show.showDialog(SearchActivity.this, "提示", json.get("msg").toString());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Static, so it holds no implicit reference to the activity and reaches it only through a weak
     * reference. Its handleMessage just returns when the activity has been collected, and the
     * anonymous subclass above calls it first.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<SearchActivity> mActivity;

        public MyHandler(SearchActivity activity) {
            mActivity = new WeakReference<SearchActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() == null) {
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending messages so handleMessage does not run against the views of a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        // searchView is assigned only here, which is why onRestart and onResume check it for null.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        searchView.setSubmitButtonEnabled(true);
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Shows the spinner before the request; handleMessage or onError turns it off
                // again.
                refreshLayout.setRefreshing(true);
                getdata(query);
                // Returning false lets the SearchView also carry out its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //按menu的项目的id来判断。
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up views from activity_search, so it must run after setContentView, as onCreate does.
     */
    public void initView() {
        cilis_view = findViewById(R.id.cilis_view);
        cilis_msg = findViewById(R.id.cilis_msg);
        refreshLayout = findViewById(R.id.refreshlayout);
        listview = findViewById(R.id.listview);
        listview.setLayoutManager(new LinearLayoutManager(this));
        listview.setAdapter(madapter);
        // The first part of this text comes from the same RC4.decry_RC4 call that the no-results
        // dialog uses.
        cilis_msg.setText(RC4.decry_RC4("658bba67cd97", "strkey") + "搜，搜索全网资源，搜索不到资源的点击下载此软件搜索即可");
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Repeats the query currently in searchView; getdata clears the old results first.
                getdata(searchView.getQuery().toString());
            }
        });
        if (!"".equals(SetTing.ciliapp_url)) {
            cilis_view.setVisibility(View.VISIBLE);
            cilis_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Show.showDialog(SearchActivity.this, "提示", "是否下载？", "立即下载", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(SetTing.ciliapp_url.indexOf(".apk") == -1 || CheckOPPO()){
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://download.example/"));
                                startActivity(intent);
                            } else {
                                Downdoing(SetTing.ciliapp_url);
                                Show.showToast(SearchActivity.this, "正在下载...");
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Clears results and redraws before the request, so a failed search leaves an empty list. It
     * then builds the search URL from the encoded query, the time in seconds and a signature of
     * that time, and routes a 200 body to handler.
     */
    public void getdata(String title) {
        listdata.clear();
        madapter.notifyDataSetChanged();
        mHttp http = new mHttp();
        // Unix time in whole seconds, e.g. 1700000000123 ms becomes "1700000000". The same string
        // goes to Sign.getsign, so the signature matches the t parameter.
        String time = new Instant().getMillis() / 1000 + "";
        // the query goes into the URL, so it is encoded as a parameter value
        String key = title;
        try {
            // For example "a b&c" becomes "a+b%26c", so spaces and & cannot break the query
            // string.
            key = URLEncoder.encode(title, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so in practice key always holds the encoded
            // form.
            e.printStackTrace();
        }
        http.url("http://203.0.113.16/search.php?type=1&key=" + key + "&t=" + time + "&sign=" + Sign.getsign(getApplicationContext(), time));
        http.setOnHttpCallBack(new mHttp.onHttpCallBack() {
            @Override
            public void on200(String body) throws JSONException {
                // Handing the body to handler moves parsing and the list update onto the handler's
                // thread.
                Message msg = handler.obtainMessage();
                msg.obj = body;
                handler.sendMessage(msg);
            }

            @Override
            public void onError() {
                refreshLayout.setRefreshing(false);
                Show.showToast(SearchActivity.this, "加载失败，请稍后重试");
            }
        });
    }
    /**
     * Binds listdata by position. The count is read live from listdata, so each change to the list
     * must be followed by a notify call.
     */
    private class mAdapter extends RecyclerView.Adapter<holder> {
        @Override
        public holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SearchActivity.this).inflate(R.layout.searchitme, parent, false);
            return new holder(view);
        }

        @Override
        public void onBindViewHolder(holder holder, final int position) {
            // Glide loads the poster image asynchronously and fades it in.
            Glide.with(SearchActivity.this).load(listdata.get(position).get("imgurl")).crossFade().into(holder.imgview);
            holder.tv_name.setText(listdata.get(position).get("name"));
            holder.tv_time.setText(listdata.get(position).get("time"));
            holder.tv_info.setText(listdata.get(position).get("info"));
            // The listener captures position at bind time and is replaced on every bind, so it
            // follows the row's current data.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SearchActivity.this, VideodataActivity.class);
                    // The item id travels under the extra key "key", alongside its name.
                    intent.putExtra("name", listdata.get(position).get("name"));
                    intent.putExtra("key", listdata.get(position).get("id"));
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return listdata.size();
        }
    }


    /**
     * Caches the four views of one searchitme row so that binding does no repeated view lookups.
     */
    private class holder extends RecyclerView.ViewHolder {
        ImageView imgview;
        TextView tv_name;
        TextView tv_time;
        TextView tv_info;

        public holder(View itemView) {
            super(itemView);
            imgview = itemView.findViewById(R.id.imgview);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_info = itemView.findViewById(R.id.tv_info);
        }
    }
    /**
     * Returns true when Build.BRAND contains one of the four listed strings, each written in all
     * upper or all lower case; a mixed-case brand string does not match. Appending "" turns a null
     * BRAND into the text "null" instead of failing.
     */
    public boolean CheckOPPO(){
        String brand = Build.BRAND+"";
        if(brand.indexOf("OPPO") != -1 || brand.indexOf("oppo") != -1 || brand.indexOf("VIVO") != -1 ||brand.indexOf("vivo") != -1){
            return true;
        }
        return false;
    }
    /**
     * Uses OkGo to download url into a file named cilis.apk, then launches the package installer
     * for it and closes this screen. On failure it shows a toast and opens the fixed download page
     * instead.
     */
    public void Downdoing(String url){
        OkGo.get(url).execute(new FileCallback("cilis.apk") {
            @Override
            public void onSuccess(File file, Call call, Response response) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //判断版本大于等于7.0
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Must match the FileProvider authority declared in the manifest, or
                    // getUriForFile throws.
                    String authority = "com.Renvomex.fileprovider";
                    Uri uri = FileProvider.getUriForFile(SearchActivity.this, authority, file);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), "application/vnd.android.package-archive");
                }
                startActivity(intent);
                // Closes the search screen once the installer has been launched.
                finish();
            }

            @Override
            public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
            }
            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                Show.showToast(SearchActivity.this, "下载失败请到官网下载");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://download.example/"));
                startActivity(intent);
            }
        });
    }
}
