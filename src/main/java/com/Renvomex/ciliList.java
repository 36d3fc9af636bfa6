/*
 * A RelativeLayout that searches remote sources for a keyword and lists the magnet results in a
 * swipe-to-refresh list with open, save, share and copy actions. A JSON config is fetched once
 * into SetTing.yq_code, and getinfo parses it into per-source entries, each holding a URL template
 * and three extraction regexes. initData stores the keyword and a source index, then triggers a
 * refresh. The refresh and load-more listeners format a page URL, getData scrapes and filters the
 * page into listData, and the shared handler stops the spinners and may retry once with source 1.
 * Saved items go to a SQLite table "like", which is mirrored to a text file that the constructor
 * can restore from.
 */
package com.Renvomex;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.GetRequest;
import com.mylhyl.crlayout.SwipeRefreshAdapterView;
import com.mylhyl.crlayout.SwipeRefreshRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class ciliList extends RelativeLayout {

    /**
     * Rows shown by the adapter, each with "name", "hash" and "size" keys; a refresh clears it,
     * while load-more pages and the retry path append to it.
     */
    private List<Map<String, String>> listData = new ArrayList<>();
    private SwipeRefreshRecyclerView recyclerview;
    private myadapter myadapter = new myadapter();
    private Context context;
    /**
     * page is the results page last requested (1 after each refresh); cishu guards the switch to
     * source 1 so it is attempted at most once per search.
     */
    private int page = 1, cishu;
    /**
     * Search keyword set by initData; an empty keyword makes a refresh skip the network entirely.
     */
    private String name;

    public ciliList(final Context context) {
        super(context);
        this.context = context;
        // Restore runs before the layout is inflated, so saved items are back in the database
        // before any click can read it.
        getliketxt();
        addView(LayoutInflater.from(context).inflate(R.layout.cililist, null));

        initView();
    }

    /**
     * Parses SetTing.yq_code (a JSON array) into one map per source, with the six string keys url,
     * hot, time, name_code, hash_code and size_code. It returns null if the text is not valid JSON
     * or any key is missing; getyq uses that null as its config-validation test.
     */
    private List<Map<String, String>> getinfo() {
        try {
            List<Map<String, String>> data = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(SetTing.yq_code);
            for (int i = 0; i < jsonArray.length(); i++) {
                String url = jsonArray.getJSONObject(i).getString("url");
                String hot = jsonArray.getJSONObject(i).getString("hot");
                String time = jsonArray.getJSONObject(i).getString("time");
                String name_code = jsonArray.getJSONObject(i).getString("name_code");
                String hash_code = jsonArray.getJSONObject(i).getString("hash_code");
                String size_code = jsonArray.getJSONObject(i).getString("size_code");
                Map<String, String> map = new HashMap<>();
                map.put("url", url);
                map.put("hot", hot);
                map.put("time", time);
                map.put("name_code", name_code);
                map.put("hash_code", hash_code);
                map.put("size_code", size_code);
                data.add(map);
            }
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 控件初始化
     */
    public void initView() {

        recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(context));
        recyclerview.setAdapter(myadapter);
        // Pull-to-refresh starts a new search: page resets to 1 and listData is cleared before the
        // source at index SetTing.yq is read from the parsed config.
        recyclerview.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                page = 1;
                listData.clear();
                List<Map<String, String>> list = getinfo();
                String url = list.get(SetTing.yq).get("url");
                String hot = list.get(SetTing.yq).get("hot");
                String time = list.get(SetTing.yq).get("time");
                String name_code = list.get(SetTing.yq).get("name_code");
                String hash_code = list.get(SetTing.yq).get("hash_code");
                String size_code = list.get(SetTing.yq).get("size_code");

                // The template takes keyword, sort value and page number in that order;
                // SetTing.type 0 sorts by the source's "hot" value and 1 by its "time" value,
                // while any other type leaves the template unformatted.
                switch (SetTing.type) {
                    case 0:
                        url = String.format(url, name, hot, 1);
                        break;
                    case 1:
                        url = String.format(url, name, time, 1);
                        break;
                }
                // With an empty keyword no request is made; the cleared list is redrawn and the
                // spinner stopped here, because the handler that normally does this is never
                // reached.
                if (!"".equals(name)) {
                    getData(url, name_code, hash_code, size_code);
                } else {
                    myadapter.notifyDataSetChanged();
                    recyclerview.setRefreshing(false);
                }
            }
        });

        // Load-more requests the next page of the same source and keyword; the page counter is
        // incremented before formatting, so the first load after a refresh asks for page 2.
        recyclerview.setOnListLoadListener(new SwipeRefreshAdapterView.OnListLoadListener() {
            @Override
            public void onListLoad() {
                page += 1;
                List<Map<String, String>> list = getinfo();
                String url = list.get(SetTing.yq).get("url");
                String hot = list.get(SetTing.yq).get("hot");
                String time = list.get(SetTing.yq).get("time");
                String name_code = list.get(SetTing.yq).get("name_code");
                String hash_code = list.get(SetTing.yq).get("hash_code");
                String size_code = list.get(SetTing.yq).get("size_code");
                switch (SetTing.type) {
                    case 0:
                        url = String.format(url, name, hot, page);
                        break;
                    case 1:
                        url = String.format(url, name, time, page);
                        break;
                }
                getData(url, name_code, hash_code, size_code);
            }
        });

    }

    /**
     * Downloads the source config, stores the raw text globally, and validates it by parsing it
     * with getinfo. On a parse or network failure it shows a retry dialog that calls this method
     * again with the same source index. On success it selects the source and starts the search
     * through autoRefresh, which fires the refresh listener.
     */
    public void getyq(final int yq) {
        /**
         * 加载配置
         */
        OkGo.get("http://203.0.113.10/yq.php").execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                SetTing.yq_code = s;
                if (getinfo() == null) {
                    // The invalid text is cleared so the next initData call fetches the config
                    // again instead of reusing a broken copy.
                    SetTing.yq_code = "";
                    Show.showDialog(context, "提示", "配置文件加载失败，请重试", "重试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getyq(yq);
                        }
                    });
                } else {
                    SetTing.yq = yq;
                    cishu = 0;
                    recyclerview.autoRefresh();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                Show.showDialog(context, "提示", "配置文件加载失败，请重试", "重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getyq(yq);
                    }
                });
            }
        });
    }

    /**
     * Entry point for a search: it stores the keyword and either fetches the config first (when
     * none is cached) or immediately selects source yq and triggers a refresh. Resetting cishu to
     * 0 re-enables the single fallback to source 1.
     */
    public void initData(String name, int yq) {
        this.name = name;
        if (SetTing.yq_code.equals("")) {
            getyq(yq);
        } else {
            SetTing.yq = yq;
            cishu = 0;
            recyclerview.autoRefresh();
        }
    }

    /**
     * Fetches one results page and scrapes it with the source's three regexes, appending new rows
     * to listData. It then posts message 0 on success or -1 on error to the handler, which does
     * the UI updates. The initial notify redraws the list at once, which after a refresh shows it
     * empty.
     */
    public void getData(String url, final String name_code, final String hash_code, final String size_code) {
        myadapter.notifyDataSetChanged();

        GetRequest request = OkGo.get(url)
                .connTimeOut(3000)//连接超时时间
                .writeTimeOut(3000)//写入超时时间
                .readTimeOut(2000)//读取超时时间
                .headers("cookie", "_m7e_session_core=YOUR_SESSION_TOKEN_1; domain=.jianshu.com; path=/; expires=Sun, 19 May 2019 01:04:03 -0000; secure; HttpOnly;_m7e_session_core=YOUR_SESSION_TOKEN_1; domain=.jianshu.com; path=/; expires=Sun, 19 May 2019 01:04:03 -0000; secure; HttpOnly;_m7e_session_core=YOUR_SESSION_TOKEN_1; domain=.jianshu.com; path=/; expires=Sun, 19 May 2019 01:04:03 -0000; secure; HttpOnly;_m7e_session_core=YOUR_SESSION_TOKEN_1; domain=.jianshu.com; path=/; expires=Sun, 19 May 2019 01:04:03 -0000; secure; HttpOnly;_m7e_session_core=YOUR_SESSION_TOKEN_1; domain=.jianshu.com; path=/; expires=Sun, 19 May 2019 01:04:03 -0000; secure; HttpOnly;_m7e_session_core=YOUR_SESSION_TOKEN_1; domain=.jianshu.com; path=/; expires=Sun, 19 May 2019 01:04:02 -0000; secure; HttpOnly;_m7e_session_core=YOUR_SESSION_TOKEN_1; domain=.jianshu.com; path=/; expires=Sun, 19 May 2019 01:04:02 -0000; secure; HttpOnly;_m7e_session_core=YOUR_SESSION_TOKEN_1; domain=.jianshu.com; path=/; expires=Sun, 19 May 2019 01:04:02 -0000; secure; HttpOnly;_m7e_session_core=YOUR_SESSION_TOKEN_1; domain=.jianshu.com; path=/; expires=Sun, 19 May 2019 01:04:02 -0000; secure; HttpOnly;_m7e_session_core=YOUR_SESSION_TOKEN_1; domain=.jianshu.com; path=/; expires=Sun, 19 May 2019 01:04:02 -0000; secure; HttpOnly;_m7e_session_core=YOUR_SESSION_TOKEN_2; domain=.jianshu.com; path=/; expires=Sun, 19 May 2019 01:04:02 -0000; secure; HttpOnly;_m7e_session_core=YOUR_SESSION_TOKEN_2; domain=.jianshu.com; path=/; expires=Sun, 19 May 2019 01:04:02 -0000; secure; HttpOnly;_m7e_session_core=YOUR_SESSION_TOKEN_2; domain=.jianshu.com; path=/; expires=Sun, 19 May 2019 01:04:02 -0000; secure; HttpOnly;_m7e_session_core=YOUR_SESSION_TOKEN_2; domain=.jianshu.com; path=/; expires=Sun, 19 May 2019 01:04:02 -0000; secure; HttpOnly;_m7e_session_core=YOUR_SESSION_TOKEN_2; domain=.jianshu.com; path=/; expires=Sun, 19 May 2019 01:04:02 -0000; secure; HttpOnly;");
        // The handler's final notify and spinner reset depend on this callback sending a message
        // on both the success and the error path.
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                List<Map<String, String>> lowquality = new ArrayList<Map<String, String>>();

                List<Map<String, String>> list = new ArrayList<Map<String, String>>();

                /**
                 * 正则取种子信息
                 */
                //  提取出名称
                Pattern pname = Pattern.compile(name_code);
                // 提取出hash
                Pattern phash = Pattern.compile(hash_code);
                // 提取出size
                Pattern psize = Pattern.compile(size_code);

                Matcher mname = pname.matcher(s);
                Matcher mhash = phash.matcher(s);
                Matcher msize = psize.matcher(s);

                // The three matchers advance in lockstep, so the nth name is paired with the nth
                // hash and nth size, and scanning stops as soon as any one pattern runs out of
                // matches. Each pattern must capture its value in group 1.
                while (mname.find() && mhash.find() && msize.find()) {
                    Map<String, String> m = new HashMap<String, String>();
                    String title = delHtmlTag(mname.group(1)); //获得名称。
                    String hash = mhash.group(1); //获得hash值。
                    String size = msize.group(1); //获得大小。

                    // 关键词含中文时，只保留关键词作为独立词出现的结果
                    if (!isContainChinese(name)) {
                        m.put("name", title);
                        m.put("hash", hash);
                        m.put("size", size);
                        list.add(m);
                    } else {
                        if (teststr(name, title)) {
                            m.put("name", title);
                            m.put("hash", hash);
                            m.put("size", size);
                            list.add(m);
                        }
                    }

                }
                // Rows are written in two passes over the same page: titles without a low-quality
                // marker first, then flagged titles after them. The ordering therefore applies
                // within each page, not across the whole accumulated list.
                for (int i = 0; i < list.size(); i++) {
                    if (videotype(list.get(i).get("name")) == false) {
                        Map<String, String> m2 = new HashMap<String, String>();
                        m2.put("hash", list.get(i).get("hash"));
                        m2.put("name", list.get(i).get("name"));
                        m2.put("size", list.get(i).get("size"));
                        listData.add(m2);
                    }
                }
                for (int i = 0; i < list.size(); i++) {
                    if (videotype(list.get(i).get("name")) == true) {
                        Map<String, String> m2 = new HashMap<String, String>();
                        m2.put("hash", list.get(i).get("hash"));
                        m2.put("name", list.get(i).get("name"));
                        m2.put("size", list.get(i).get("size"));
                        lowquality.add(m2);
                    }
                }
                listData.addAll(lowquality);

                handler.sendEmptyMessage(0);
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                handler.sendEmptyMessage(-1);
            }
        });
    }

    /**
     * 判断字符串中是否含有中文
     */
    public static boolean isContainChinese(String str) {

        // Tests for at least one character in the basic CJK Unified Ideographs range U+4E00 to
        // U+9FA5; for example "abc" returns false and "a中b" returns true.
        Pattern pattern = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher matcher = pattern.matcher(str);
        if (matcher.find())
            return true;
        return false;
    }

    /**
     * 判断关键词在文本中是否作为独立词出现（前后相邻字符不是中文）
     */
    private boolean teststr(String keyword, String text) {
        // Only the first occurrence of the keyword is examined. The characters directly before and
        // after it are joined, and the match counts as a separate word when neither of them is
        // Chinese. For example, keyword "天" in "天A" gives neighbours "A" and returns true, while
        // in "天空" it gives "空" and returns false.
        String neighbours = "";
        int index;
        text = delHtmlTag(text);
        index = text.indexOf(keyword);
        if (index != -1) {
            String before = "", after = "";
            // At index 0 there is no preceding character, so only the following one is read, and
            // only when the keyword does not end the text.
            if (index == 0) {
                if (keyword.length() + index < text.length()) {
                    after = text.substring(keyword.length() + index, keyword.length() + index + 1);
                }
            } else if (keyword.length() + index < text.length()) { //判断是否为最后一个字符。
                before = text.substring(index - 1, index);
                after = text.substring(keyword.length() + index, keyword.length() + index + 1);
            } else {
                before = text.substring(index - 1, index);
            }
            neighbours = before + after;
            return !isContainChinese(neighbours);
        } else {
            return false;
        }

    }

    /**
     * 判断名称是否带有TS、CAM等低质量片源标记
     */
    public boolean videotype(String name) {
        // Matching is a plain, case-sensitive substring search, so markers also hit inside words:
        // "Watching.mkv" contains "tc" and is flagged. Names of six characters or fewer are never
        // flagged.
        String[] videotypelist = {"TS", "CAM", "HC", "DVDSCR", "DVDRip", "TC", "ts", "cam", "hc", "tc"};
        if (name.length() > 6) {
            for (int i = 0; i < videotypelist.length; i++) {
                if (name.indexOf(videotypelist[i]) != -1) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * 去除字符串中的html标签
     */
    private static String delHtmlTag(String inputString) {

        // The bracket class admits any character except '>' (and '.'), so each "<...>" span is
        // removed; for example "<b>Big Film</b>" becomes "BigFilm" after the space removal below.
        String regEx_html = "<[.[^>]]*>"; // 定义HTML标签的正则表达式
        String htmlStr = inputString.replaceAll(regEx_html, ""); // 过滤html标签

        // 去除空格
        return htmlStr.replaceAll(" ", "");
    }

    /**
     * 拷贝一份收藏到sd备份
     */
    private void copylike() {
        MyOpenHelper dbHelper = new MyOpenHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // The backup is written only when SQLite reports the database intact, so a damaged table
        // does not overwrite the existing text copy.
        if (database.isDatabaseIntegrityOk()) {
            Cursor cursor = database.query("like", null, null, null, null, null, null);
            List<Map<String, String>> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                int name_index = cursor.getColumnIndex("name");
                int size_index = cursor.getColumnIndex("size");
                int hash_index = cursor.getColumnIndex("hash");
                Map<String, String> map = new HashMap<String, String>();
                map.put("name", cursor.getString(name_index));
                map.put("hash", cursor.getString(hash_index));
                map.put("size", cursor.getString(size_index));
                list.add(map);
            }
            // List.toString gives "[{k=v, k=v}, {...}]"; tag-like text is removed, and the ", "
            // before "name=", "hash=" and "{" is reduced to ",". This produces the compact
            // "{size=...,name=...,hash=...}" form that the restore pattern in getliketxt reads,
            // which requires the keys in exactly that order.
            String s = list.toString().replaceAll("<[.[^>]]*>", "").replaceAll(", (?=name=|hash=|\\{)", ",");
            new ReadTXT().writeTxtToFile(s, getPath.getStoragePath(context, false) + "/So库收藏备份/", "like.txt");
            cursor.close();
        }
        database.close();
        dbHelper.close();
    }

    /**
     * 还原收藏数据库
     */
    private void getliketxt() {
        // Restore only happens when the backup folder and like.txt both exist and the database
        // file does not, so an existing database is never overwritten. If the folder is missing it
        // is created and nothing is restored.
        String databasePath = context.getDatabasePath("like.db").getAbsolutePath();
        File files = new File(getPath.getStoragePath(context, false) + "/So库收藏备份/");
        File file = new File(files.getAbsolutePath() + "/like.txt");
        File file1 = new File(databasePath);
        if (!files.exists()) {
            files.mkdirs();
        } else {
            if (file.exists()) {
                if (!file1.exists()) {
                    String content = new ReadTXT().getFileContent(file);
                    Pattern pattern = Pattern.compile("\\{size=(.*?),name=(.*?),hash=(.*?)\\}");
                    Matcher matcher = pattern.matcher(content);
                    while (matcher.find()) {
                        // Group 1 is size, 2 is name and 3 is hash, which is reordered here to
                        // match addlikedata's (name, hash, size) parameters.
                        addlikedata(matcher.group(2), matcher.group(3), matcher.group(1));
                    }
                }

            }

        }

    }

    /**
     * 添加到收藏数据库
     */
    private boolean addlikedata(String name, String hash, String size) {
        // Opens a fresh helper per call and closes it afterwards. SQLiteDatabase.insert returns -1
        // when the row cannot be inserted, and the save button reports that case as already saved.
        MyOpenHelper dbHelper = new MyOpenHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("hash", hash);
        contentValues.put("size", size);
        long like = database.insert("like", null, contentValues);
        database.close();
        dbHelper.close();

        return like != -1;
    }

    /**
     * Created while the view is constructed, so messages posted from the network callbacks are
     * handled on that thread's looper, where touching the views is allowed. Every message first
     * redraws the list and stops both refresh and load spinners.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            myadapter.notifyDataSetChanged();
            recyclerview.setRefreshing(false);
            recyclerview.setLoading(false);

            // A failed request on source 0 switches once to source 1; initData resets cishu to 0,
            // and setting it to 2 afterwards blocks a further fallback.
            if (msg.what == -1) {
                if (SetTing.yq == 0) {
                    initData(name, 1);
                    cishu = 2;
                } else {
                    Show.showToast(context, "搜索失败");


                }

            } else {
                // Fewer than 5 results from source 0, with the fallback unused, also move the
                // search to source 1; for example 3 rows with cishu 0 trigger the switch.
                if (listData.size() < 5 && cishu < 2) {
                    if (SetTing.yq == 0) {

                        initData(name, 1);
                        cishu = 2;
                    }

                } else if (listData.size() == 0) {
                    Show.showToast(context, "没有搜索到相关资源");

                }
            }

        }
    };

    private class myadapter extends RecyclerView.Adapter<myViewHolder> {

        @Override
        public myViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is inflated from ciliitem with the parent passed and attach false, so the
            // parent's layout params apply without adding the view twice.
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ciliitem, parent, false);
            return new myViewHolder(convertView);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onBindViewHolder(final myViewHolder holder, final int position) {
            // Rows are recycled, so the title color is reset to black here; otherwise the grey
            // "already opened" color set by a click would carry over to other items.
            holder.ciliname.setTextColor(Color.rgb(0, 0, 0));
            holder.ciliname.setText(listData.get(position).get("name"));
            holder.size.setText(listData.get(position).get("size"));
            holder.bf.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String shuchuhash = listData.get(position).get("hash");
                            // Keeps only the last 40 characters of the stored hash, the length of
                            // a hex BitTorrent info hash, so any prefix in the scraped value is
                            // dropped. It then passes the keyword, SetTing.pubdate and the row's
                            // fields to jxActivity and greys the title as visited.
                            String hash = shuchuhash.substring(shuchuhash.length() - 40, shuchuhash.length());

                            Intent intent = new Intent(context, jxActivity.class);
                            intent.putExtra("id_name", name);
                            intent.putExtra("pubdate", SetTing.pubdate);
                            intent.putExtra("name", listData.get(position).get("name"));
                            intent.putExtra("hash", hash);
                            intent.putExtra("size", listData.get(position).get("size"));
                            context.startActivity(intent);
                            holder.ciliname.setTextColor(Color.rgb(158, 158, 158));
                        }
                    });

            holder.xl.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Only users whose User.getVip() value equals the vip string get
                                // the magnet link sent as a VIEW intent. If no installed app can
                                // handle it, startActivity throws and the catch block shows the
                                // install prompt.
                                if ("vip会员".equals(User.getVip())) {
                                    Intent intent = new Intent("android.intent.action.VIEW");
                                    Uri data = Uri.parse("magnet:?xt=urn:btih:" + listData.get(position).get("hash"));
                                    intent.setData(data);
                                    context.startActivity(intent);
                                } else {
                                    Show.showToast(context, "您还不是vip会员，无法使用此功能");
                                }

                            } catch (Exception e) {
                                Show.showDialog(context, "提示", "请先安装迅雷APP");
                            }

                        }
                    });
            holder.sc.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String name_ = listData.get(position).get("name");
                            // The hash is saved with the magnet prefix, so saved rows and the text
                            // backup hold full magnet links rather than bare hashes.
                            String hash_ = "magnet:?xt=urn:btih:" + listData.get(position).get("hash");
                            String size_ = listData.get(position).get("size");

                            if (addlikedata(name_, hash_, size_)) {
                                Show.showToast(context, "收藏成功");

                                // The text backup is rewritten only after a successful insert,
                                // keeping the file in step with the table.
                                copylike();
                            } else {
                                Show.showToast(context, "此条资源已经被收藏");
                            }

                        }
                    });
            holder.fz.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Copies the full magnet link to the clipboard for users with the vip
                            // value; the toast's leading text comes from RC4.decry_RC4 at runtime.
                            if ("vip会员".equals(User.getVip())) {
                                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData mClipData = ClipData.newPlainText(null, "magnet:?xt=urn:btih:" + listData.get(position).get("hash"));
                                cm.setPrimaryClip(mClipData);
                                Show.showToast(context, RC4.decry_RC4("658bba67cd97", "strkey") + "链接已复制");


                            } else {
                                Show.showToast(context, "您还不是vip会员，无法复制资源链接");

                            }
                        }
                    });
        }

        @Override
        public int getItemCount() {

            return listData.size();
        }
    }

    /**
     * Holds the row's title and size texts and its four action icons, looked up once per inflated
     * row so binding does not search the view tree again.
     */
    private class myViewHolder extends RecyclerView.ViewHolder {
        TextView ciliname;
        TextView size;
        ImageView xl, sc, bf, fz;

        public myViewHolder(View itemView) {
            super(itemView);
            ciliname = itemView.findViewById(R.id.ciliname);
            size = itemView.findViewById(R.id.size);
            bf = itemView.findViewById(R.id.bf);
            xl = itemView.findViewById(R.id.xl);
            sc = itemView.findViewById(R.id.sc);
            fz = itemView.findViewById(R.id.fz);
        }
    }

}
