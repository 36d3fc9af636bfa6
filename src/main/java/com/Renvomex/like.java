/*
 * Shows the favourites saved in the local "like" table (name, magnet link, size) in a ListView,
 * using a CursorAdapter that getdata rebuilds on each reload. After each add, delete, clear or
 * import, copylike writes every row to a text backup on external storage. On creation, getliketxt
 * reads that backup back with a regex when the database file is absent, and it runs before the
 * first getdata so the restored rows show up. The menu can also upload the list to a server, which
 * answers with a code, or download rows for a code the user types; both requests carry a seconds
 * timestamp and a Sign signature.
 */
package com.Renvomex;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Response;

import org.joda.time.Instant;

public class like extends AppCompatActivity {
    private ListView listView;
    /**
     * Replaced on every getdata call, and the old adapter's cursor is closed first so each reload
     * leaves only one cursor open.
     */
    private CursorAdapter cursorAdapter;
    private TextView type_view;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like);
        // Must come before getdata so that rows restored from the backup file are already in the
        // table when the list first loads.
        getliketxt();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("收藏列表");
        }
        initView();
        // Descending _id puts the most recently inserted favourites first.
        getdata("desc");
        Show.showToast(like.this,"收藏资源是保存在本地的，不是和账号同步的，要转移收藏需要手动导出");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.likesetting,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            case R.id.item_1:
                final AlertDialog alertDialog = new AlertDialog.Builder(like.this)
                        .setView(R.layout.dialog_uplike).create();
                // The dialog is shown before the findViewById lookups because its custom layout is
                // only inflated once the dialog is created and shown.
                alertDialog.show();
                final EditText et_hash = alertDialog.findViewById(R.id.et_hash);
                final EditText et_name = alertDialog.findViewById(R.id.et_name);
                Button bt_tj = alertDialog.findViewById(R.id.tj);
                bt_tj.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String hash = et_hash.getText().toString();
                        // The magnet prefix is 20 characters, so the 60-character minimum allows
                        // for the prefix plus a 40-character hash.
                        if (hash.indexOf("magnet:?xt=urn:btih:") == -1||hash.length()<60){
                            Show.showToast(like.this,"请输入正确的"+ RC4.decry_RC4("658bba67cd97","strkey")+"链接");
                        }else{
                            if (TextUtils.isEmpty(et_name.getText().toString())){
                                Show.showToast(like.this,"请输入资源名称");
                            }else if(addlikedata(et_name.getText().toString(),et_hash.getText().toString(),"")){
                                alertDialog.dismiss();
                                getdata("desc");
                                Show.showToast(like.this,"收藏成功");
                                // Refreshes the backup after each change so the text file matches
                                // the table.
                                copylike();
                            }else{
                                Show.showToast(like.this,"此条资源已经被收藏");
                            }
                        }
                    }
                });

                break;
            case R.id.item_2:
                Show.showDialog(like.this,"提示","删除单个收藏请长按需要删除的资源即可,如果要删除所有收藏资源请点击下面的按钮", "清空收藏",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing deletes the whole database file rather than its rows,
                                // and copylike then rewrites the backup after the file is gone.
                                deleteDatabase("like.db");
                                copylike();
                                getdata("desc");
                                Show.showDialog(like.this,"提示","已经清空所有收藏资源");
                            }
                        });
                break;
            case R.id.item_3:
                getlikeid();
                break;
            case R.id.item_4:
                final AlertDialog inputDialog = new AlertDialog.Builder(like.this)
                        .setView(R.layout.dialog_inputlike).create();
                inputDialog.show();
                final EditText et_likeid = inputDialog.findViewById(R.id.et_likeid);
                Button bt_input = inputDialog.findViewById(R.id.bt_input);
                bt_input.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes right away, while the import request is still running.
                        getlikedata(et_likeid.getText().toString());
                        inputDialog.dismiss();
                    }
                });
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    public void initView(){
        listView = findViewById(R.id.listview);
        type_view = findViewById(R.id.type);
        type_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label names the current order, so "最新" means the list is newest-first and a
                // tap switches it to ascending.
                if ("最新".equals(type_view.getText().toString())){
                    getdata("asc");
                    type_view.setText("最旧");
                }else{
                    getdata("desc");
                    type_view.setText("最新");
                }
            }
        });
    }

    /**
     * type is appended directly to the ORDER BY clause on _id, so it is expected to be "asc" or
     * "desc". If the integrity check fails, the database file is deleted and the user is told the
     * favourites are lost.
     */
    public void getdata(final String type){
        MyOpenHelper myOpenHelper = new MyOpenHelper(like.this);
        final SQLiteDatabase database = myOpenHelper.getReadableDatabase();
        if (database.isDatabaseIntegrityOk()){
            Cursor query = database.query("like", null, null, null, null, null, "`_id` "+type);
            if (cursorAdapter!=null){
                cursorAdapter.getCursor().close();
            }
            cursorAdapter = new CursorAdapter(like.this,query) {
                @Override
                public View newView(Context context, Cursor cursor, ViewGroup parent) {
                    return LayoutInflater.from(like.this).inflate(R.layout.likeitem,null);
                }

                @Override
                public void bindView(View view, final Context context, final Cursor cursor) {
                    TextView textView = view.findViewById(R.id.name);
                    TextView textSize = view.findViewById(R.id.size);
                    int columnName = cursor.getColumnIndex("name");
                    int columnSize = cursor.getColumnIndex("size");
                    final String hash = cursor.getString(cursor.getColumnIndex("hash"));
                    final String name = cursor.getString(columnName);
                    // A row with no name shows the placeholder and leaves the size view as it is.
                    if(cursor.getString(columnName)==null){
                        textView.setText("未知");
                    }else{
                        textView.setText(name);
                        textSize.setText(cursor.getString(columnSize));
                    }

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                           // Skips the 20-character prefix and keeps up to 40 characters. For
                           // "magnet:?xt=urn:btih:" followed by 40 hex digits and "&dn=x", start
                           // is 20 and the substring covers 20 to 60, which is just the hash.
                           int start = hash.indexOf("magnet:?xt=urn:btih:") + 20;
                           String hashid = hash.substring(start, Math.min(start + 40, hash.length()));
                            Intent intent = new Intent(like.this,jxActivity.class);
                            intent.putExtra("name",name);
                            intent.putExtra("hash",hashid);
                            startActivity(intent);
                        }
                    });

                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            new AlertDialog.Builder(like.this)
                                    .setTitle("警告")
                                    .setMessage("是否删除此条收藏")
                                    .setNegativeButton("删除", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Uses the database opened in getdata and deletes
                                            // every row with this hash. requery refreshes the
                                            // adapter's current cursor in place, so no new adapter
                                            // is built.
                                            int delete = database.delete("like", "hash=?", new String[]{hash});
                                            if (delete>0){
                                                cursor.requery();
                                                Show.showToast(like.this,"删除成功");
                                                copylike();
                                            }

                                        }
                                    })
                                    .setPositiveButton("取消",null)
                                    .create().show();
                            return true;
                        }
                    });


                }
            };
            // An empty table hides the sort toggle and deletes the database file. Because the file
            // is then missing, getliketxt may restore from the backup text on the next launch if
            // that file exists.
            if (query.getCount()>0){
                type_view.setVisibility(View.VISIBLE);
            }else{
                type_view.setVisibility(View.GONE);
                deleteDatabase("like.db");
            }
            listView.setAdapter(cursorAdapter);
        }else{
            deleteDatabase("like.db");
            Show.showDialog(like.this,"提示","抱歉你的收藏文件已损坏，收藏的资源已丢失,请重新添加收藏");

        }

    }
    /**
     * Turns List-of-Map toString output into the form the import pattern reads. The first replace
     * removes anything from '<' to the next '>'. The second drops the space after a comma only
     * when "name=", "hash=" or "{" follows, so "{size=1, name=a, hash=b}, {…}" becomes
     * "{size=1,name=a,hash=b},{…}", while a comma inside a name such as "a, b" keeps its space.
     */
    private static String delHtmlTag(String htmlStr) {

        String regEx_html = "<[.[^>]]*>";

        htmlStr = htmlStr.replaceAll(regEx_html, "");
        htmlStr=htmlStr.replaceAll(", (?=name=|hash=|\\{)",",");
        return htmlStr;
    }
    // Writes all favourites to the backup text file on external storage
    private void copylike(){
        // Opens its own helper and closes it at the end. Each row becomes a map with name, hash
        // and size, and the list's text form is cleaned by delHtmlTag before it is written to
        // like.txt.
        MyOpenHelper myOpenHelper = new MyOpenHelper(like.this);
        SQLiteDatabase database = myOpenHelper.getReadableDatabase();
        if (database.isDatabaseIntegrityOk()){
            Cursor cursor = database.query("like", null, null, null, null, null, null);
            List list = new ArrayList();
            while (cursor.moveToNext()) {
                int columnName = cursor.getColumnIndex("name");
                int columnSize = cursor.getColumnIndex("size");
                int columnHash = cursor.getColumnIndex("hash");
                Map<String,Object> map = new HashMap<String,Object>();
                map.put("name",cursor.getString(columnName));
                map.put("hash",cursor.getString(columnHash));
                map.put("size",cursor.getString(columnSize));
                list.add(map);
            }
            // The text is a bracketed list of "{key=value, …}" entries, one per row.
            String text = list.toString();
            text=delHtmlTag(text);
            new ReadTXT().writeTxtToFile(text,getPath.getStoragePath(like.this,false)+"/So库收藏备份/","like.txt");
            cursor.close();
        }
        database.close();
        myOpenHelper.close();
    }

    private void getlikeid(){
        final MyOpenHelper myOpenHelper = new MyOpenHelper(like.this);
        SQLiteDatabase database = myOpenHelper.getReadableDatabase();
        if (database.isDatabaseIntegrityOk()){
            // Builds the same serialised text as copylike, and this text becomes the upload body.
            Cursor cursor = database.query("like", null, null, null, null, null, null);
            List list = new ArrayList();
            while (cursor.moveToNext()) {
                int columnName = cursor.getColumnIndex("name");
                int columnSize = cursor.getColumnIndex("size");
                int columnHash = cursor.getColumnIndex("hash");
                Map<String,Object> map = new HashMap<String,Object>();
                map.put("name",cursor.getString(columnName));
                map.put("hash",cursor.getString(columnHash));
                map.put("size",cursor.getString(columnSize));
                list.add(map);
            }
            String text = list.toString();
            text=delHtmlTag(text);
            cursor.close();
            database.close();
            myOpenHelper.close();
            // The result of MD5.jm goes into the md5 query parameter.
            String convert = MD5.jm(this,text);
            // Unix time in whole seconds, e.g. 1234567890123 ms gives "1234567890". The same
            // string is passed to Sign.getsign so the signature matches the t parameter.
            String t = String.valueOf(new Instant().getMillis()/1000L);
            PostRequest post = OkGo.post("http://203.0.113.10/like.php?md5="+convert+"&t="+t+"&sign="+Sign.getsign(this.getApplicationContext(),t));
            // An empty response is treated as a failed export and offers manual file transfer.
            // Otherwise the response is the code, shown with a copy button. The isFinishing checks
            // keep dialogs from opening on an activity that is closing.
            post.upString(text).execute(new StringCallback() {
                @Override
                public void onSuccess(final String s, Call call, Response response) {
                    if (TextUtils.isEmpty(s)&&!isFinishing()){
                        Show.showDialog(like.this,"提示","导出收藏失败，请手动转移存储卡根目录的<so库收藏备份>里面的文件转移到新设备对应的目录即可","确定");
                    }else if(!isFinishing()){
                        AlertDialog setview = new AlertDialog.Builder(like.this).setView(R.layout.dialog_likeid).
                                setNegativeButton("复制", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        manager.setPrimaryClip(ClipData.newPlainText(null,s));
                                        Show.showToast(like.this,"收藏码已复制");
                                    }
                                }).create();
                        // The dialog is shown before the TextView lookup because the custom view
                        // only exists once the dialog is shown.
                        setview.show();
                        ((TextView) setview.findViewById(R.id.tv_likeid)).setText(s);
                    }
                }
            });
        }
    }
    private void getlikedata(String id){
        String time = String.valueOf(new Instant().getMillis()/1000L);
        // The code the user typed is put into the query string as entered.
        OkGo.get("http://203.0.113.10/like.php?id="+id+"&t="+time+"&sign="+Sign.getsign(this.getApplicationContext(),time)).execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                if (s.equals("")){
                    Show.showToast(like.this,"导入失败,请检查收藏码是否输入错误");
                }else{
                    try{
                        // Matches entries such as "{size=1GB,name=Foo,hash=magnet:…}". Group 1 is
                        // the size, group 2 the name and group 3 the hash, so addlikedata gets
                        // them in name, hash, size order.
                        Pattern pattern = Pattern.compile("\\{size=(.*?),name=(.*?),hash=(.*?)\\}");
                        Matcher matcher = pattern.matcher(s);
                        while (matcher.find()) {
                            // The boolean result is ignored, so entries the table rejects, such as
                            // existing ones, are skipped without notice.
                            addlikedata(matcher.group(2),matcher.group(3),matcher.group(1));
                        }
                    }catch (Exception e){

                    }
                    // Runs even if parsing threw, reloading the list and rewriting the backup with
                    // whatever rows were added.
                    getdata("desc");
                    copylike();
                    Show.showToast(like.this,"导入完成");
                }
            }
        });
    }
    // Restores favourites from the backup file when the database does not exist yet
    private void getliketxt(){
        // If the backup folder is missing, it is created and nothing is imported. The backup is
        // only read when like.txt exists and the database file does not, so an existing database
        // is never merged with the backup.
        String databasePath = getDatabasePath("like.db").getAbsolutePath();
        File file= new File(getPath.getStoragePath(like.this,false)+"/So库收藏备份/");
        File file1= new File(file.getAbsolutePath()+"/like.txt");
        File file2= new File(databasePath);
        if (!file.exists()){
            file.mkdirs();
        }else{
            if (file1.exists()&&!file2.exists()){
                String content = new ReadTXT().getFileContent(file1);
                Pattern pattern = Pattern.compile("\\{size=(.*?),name=(.*?),hash=(.*?)\\}");
                Matcher matcher = pattern.matcher(content);
                while (matcher.find()) {
                    addlikedata(matcher.group(2),matcher.group(3),matcher.group(1));
                }
            }
        }

    }

    /**
     * Opens a fresh helper for every call. SQLiteDatabase.insert returns -1 when the row is
     * rejected, for example on a constraint violation, so the result is true only when a row id
     * was assigned.
     */
    private boolean addlikedata(String name,String hash,String size){
        MyOpenHelper myOpenHelper = new MyOpenHelper(this);
        SQLiteDatabase database = myOpenHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("hash", hash);
        values.put("size", size);
        long like = database.insert("like", null, values);
        database.close();
        myOpenHelper.close();
        return like!=-1;
    }

}
