/*
 * Runs a download screen on top of a shared download manager from the okserver library. It takes a
 * URL, a name and a cookie from the starting intent and queues one task, with a limit of five. It
 * shows two tabs: live tasks read straight from the manager's task list, and finished files found
 * in the target folder whose names contain "soku_". The target folder is either an internal folder
 * or the app's folder on external storage, and the choice is kept in SharedPreferences. A check
 * one second later, and any "login" broadcast, can pause every task and send the user to
 * MainActivity.
 */
package com.Renvomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.download.DownloadInfo;
import com.lzy.okserver.download.DownloadManager;
import com.lzy.okserver.download.DownloadService;
import com.lzy.okserver.listener.DownloadListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Download extends AppCompatActivity {

    private DownloadManager downloadmanager;
    private TextView filepath;
    private RecyclerView recyclerView1, recyclerView2;
    private TabLayout tab;
    private ViewPager viewpager;
    /**
     * Titles for the two pages, in page order: live tasks, then finished files. getPageTitle
     * indexes this array by page position, so it must have one entry per page built in
     * AdapterViewpager.
     */
    private String[] tabTitle = {"正在下载", "下载完成"};//标签
    /**
     * Copied from the starting intent in onCreate. The cookie is reused for every later restart
     * from a task's button, so all tasks are requested with the cookie this screen was opened
     * with.
     */
    private String cookie, downloadurl, videoname;
    /**
     * Finished files shown on the second tab. getfiles rebuilds it, and FileAdapter reads it by
     * position, so it must change only through getfiles, which then notifies the adapter.
     */
    private ArrayList<File> files = new ArrayList<>();
    /**
     * file1 is the internal save folder and file2 the app folder on external storage; both are set
     * in setFilepath, before anything that reads them.
     */
    private File file1, file2;
    private TaskAdapter taskAdapter;
    private FileAdapter fileAdapter;
    private MyHandler handler = new MyHandler(this);
    /**
     * Runs once per post, and does not post itself again. For a user whose VIP value is not
     * "vip会员" and who has at least one task, it pauses all tasks. It then shows a dialog whose
     * button opens MainActivity with an empty "msg" extra. onCreate posts it, and so does each
     * task button that restarts a download, so a restart is checked again after one second.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!"vip会员".equals(User.getVip())) {
                if (downloadmanager.getAllTask().size() > 0) {
                    // Skipped while the activity is finishing, so that no dialog is shown on a
                    // closing window.
                    if (!isFinishing()) {
                        handler.removeCallbacks(runnable);
                        downloadmanager.pauseAllTask();
                        Show.showDialog(Download.this, "提醒", "非vip用户，任务已暂停，vip用户请登录才能下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Download.this, MainActivity.class);
                                intent.putExtra("msg", "");
                                startActivity(intent);
                            }
                        });
                    }
                }
            }
        }
    };
    private LoginReceiver receiver;

    /**
     * Holds the activity only through a WeakReference, so a delayed runnable still queued on this
     * handler does not keep a closed screen in memory.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<Download> mActivity;

        public MyHandler(Download activity) {
            mActivity = new WeakReference<Download>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Download activity = mActivity.get();
            if (activity == null) {
                return;
            }
        }
    }

    /**
     * The order of steps matters. setFilepath must fill file1 and file2 before getfilepath reads
     * them. The manager must exist before initView builds adapters that ask it for a task count.
     * initView must build fileAdapter before getfilepath calls getfiles, which notifies that
     * adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("下载管理");
        }
        setFilepath();
        downloadmanager = DownloadService.getDownloadManager();
        // Five core threads match the limit of five tasks checked below.
        downloadmanager.getThreadPool().setCorePoolSize(5);
        initView();
        getfilepath();
        videoname = getIntent().getStringExtra("name");
        downloadurl = getIntent().getStringExtra("downloadurl");
        cookie = getIntent().getStringExtra("cookie");
        if (downloadurl != null) {
            // At five or more existing tasks the new URL is dropped with a message. Otherwise it
            // is queued only if the text contains "http" anywhere in it.
            if (downloadmanager.getAllTask().size() >= 5) {
                Show.showDialog(this, "提醒", "添加新任务失败，最多同时支持5个任务下载");
            } else {
                if (downloadurl.indexOf("http") > -1) {
                    download(downloadurl, cookie);
                }
            }
        }

        handler.postDelayed(runnable, 1000);
        receiver = new LoginReceiver();
        IntentFilter filter = new IntentFilter("login");
        // Unregistered in onDestroy; a broadcast with action "login" pauses all tasks through
        // LoginReceiver.
        registerReceiver(receiver, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The three items in R.menu.setting set the folder or show help text. Every branch except home
     * falls through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.item_1:
                // The external folder counts as usable only with more than one byte free. When
                // that check fails, only the internal folder is offered.
                if (file2.getUsableSpace() > 1) {
                    String[] strings = {"内置存储卡", "外置存储卡"};
                    // A one-element array lets the anonymous listener record the checked row. It
                    // starts at 0 to match the row checked by default, so pressing confirm without
                    // touching the list saves the internal folder.
                    final int[] selectitem = new int[1];
                    new AlertDialog.Builder(this).setTitle("设置保存路径").setSingleChoiceItems(strings,
                            0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    selectitem[0] = which;
                                }
                            }).setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (selectitem[0] == 0) {
                                setsetting(file1.getAbsolutePath());
                            } else {
                                setsetting(file2.getAbsolutePath());
                            }
                            // Reapplies the saved choice at once, so the manager's folder, the
                            // file list and the path label all change together.
                            getfilepath();
                        }
                    }).create().show();
                } else {
                    Show.showDialog(this, "提示", "你当前只支持保存在内置存储卡\n保存路径：" + file1.getAbsolutePath());
                }
                break;
            case R.id.item_2:
                Show.showDialog(this, "提示", "删除下载任务请长按需要删除的任务即可");
                break;
            case R.id.item_3:
                Show.showDialog(this, "提示", "如果下载任务经常自动暂停，可能是你手机系统把下载后台关闭了，可以尝试设置屏幕常亮并且一直停留在下载页面");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks the manager's target folder. With no saved choice, the internal folder is used. With a
     * saved choice, it is used only while the external folder has more than one byte free, and
     * otherwise the internal folder is used. It then rescans files and shows the path with its
     * free space. Any exception on this path is reported as the storage-permission message, and
     * the label is left unchanged.
     */
    public void getfilepath() {
        try {
            if (TextUtils.isEmpty(getsetting())) {
                downloadmanager.setTargetFolder(file1.getAbsolutePath());
            } else {
                if (file2.getUsableSpace() > 1) {
                    downloadmanager.setTargetFolder(getsetting());
                } else {
                    downloadmanager.setTargetFolder(file1.getAbsolutePath());
                }
            }
            getfiles();
            String size = android.text.format.Formatter.formatFileSize(this, new File(downloadmanager.getTargetFolder()).getUsableSpace());
            filepath.setText("保存路径：" + downloadmanager.getTargetFolder() + "\n剩余空间：" + size);
        } catch (Exception e) {
            Show.showDialog(this, "提示", "你禁止了软件读写手机存储权限，无法使用下载功能，请在手机设置里面软件权限管理里面打开后重试");
        }
    }

    /**
     * The recycler fields are assigned inside the AdapterViewpager constructor. The adapter must
     * therefore be built before setLayoutManager is called on them.
     */
    public void initView() {
        tab = findViewById(R.id.tab);
        viewpager = findViewById(R.id.viewpager);
        AdapterViewpager adapter = new AdapterViewpager();
        viewpager.setAdapter(adapter);
        tab.setupWithViewPager(viewpager);
        filepath = findViewById(R.id.filepath);
        recyclerView1.setLayoutManager(new LinearLayoutManager(this));
        recyclerView2.setLayoutManager(new LinearLayoutManager(this));
        taskAdapter = new TaskAdapter();
        fileAdapter = new FileAdapter();
        recyclerView1.setAdapter(taskAdapter);
        recyclerView2.setAdapter(fileAdapter);
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The finished-file list is rescanned each time the second tab is selected. A task
                // finished since the last scan appears only then, or after a folder change or a
                // delete.
                if (position == 1) {
                    getfiles();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * file1 is the "So库下载" folder under the internal storage path. file2 is Android/data/<package>
     * under the external path. When the external path is null, the string join yields a path
     * starting with "null", and mkdirs is skipped. That file does not exist, so its usable space
     * reads 0 and the external option stays disabled.
     */
    public void setFilepath() {
        file1 = new File(getPath.getStoragePath(this, false) + "/So库下载/");
        if (!file1.exists()) {
            file1.mkdirs();
        }
        String sd = getPath.getStoragePath(this, true);
        file2 = new File(sd + "/Android/data/" + getPackageName() + "/");
        if (sd != null && !file2.exists()) {
            file2.mkdirs();
        }
    }

    public void getfiles() {
        files.clear();
        // listFiles returns null when the folder cannot be read (storage access denied); the list
        // then stays empty and the user is told so.
        File[] files0 = new File(downloadmanager.getTargetFolder()).listFiles();
        if (files0 == null) {
            files0 = new File[0];
            Show.showDialog(this, "提示", "你禁止了软件读写手机存储权限，无法使用下载功能，请在手机设置里面软件权限管理里面打开后重试");
        }
        for (int i = 0; i < files0.length; i++) {
            // Keeps only names containing "soku_", the prefix that download gives every task file.
            // Other files in the same folder are not listed.
            if (files0[i].getAbsoluteFile().getName().indexOf("soku_") != -1) {
                files.add(files0[i]);
            }
        }
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Every request sends a Cookie header of "FTN5K=" followed by the cookie. The task name is
     * "soku_", then the current task count, then "_", then the video name, with unsafe characters
     * stripped. With 2 tasks and the name "a/b:c", this gives "soku_2_abc".
     */
    public void download(String url, String cookie) {
        GetRequest request = OkGo.get(url).headers("Cookie", "FTN5K=" + cookie);
        downloadmanager.addTask(getfilename("soku_"+downloadmanager.getAllTask().size() + "_" + videoname), url, request, null);
        taskAdapter.notifyDataSetChanged();
    }

    /**
     * Removes every occurrence of each of the ten listed characters; replace already removes all
     * copies. For example, "x|y?z" becomes "xyz". A name made only of these characters becomes
     * empty.
     */
    public String getfilename(String filename) {
        String[] strings = {"|", "\\", "/", ":", "*", "?", "\"", "<", ">", "'"};
        for (int i = 0; i < strings.length; i++) {
            if (filename.indexOf(strings[i]) != -1) {
                filename = filename.replace(strings[i], "");
            }
        }
        return filename;
    }

    /**
     * The preference file and the key are both named "filepath". commit writes synchronously, so
     * getfilepath, called right after, reads the new value.
     */
    public void setsetting(String path) {
        SharedPreferences sharedPreferences = getSharedPreferences("filepath", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("filepath", path);
        editor.commit();
    }

    /**
     * Returns an empty string when nothing was saved, which getfilepath treats as "use the
     * internal folder".
     */
    public String getsetting() {
        SharedPreferences sharedPreferences = getSharedPreferences("filepath", Context.MODE_PRIVATE);
        String path = sharedPreferences.getString("filepath", "");
        return path;
    }

    /**
     * Both pages inflate the same layout and each contributes one RecyclerView. The views are kept
     * for the whole adapter lifetime, so instantiateItem re-adds the same view instead of building
     * a new one.
     */
    public class AdapterViewpager extends PagerAdapter {

        private List<View> mViewList = new ArrayList<>();

        public AdapterViewpager() {
            LayoutInflater inflater = LayoutInflater.from(Download.this);
            View view1 = inflater.inflate(R.layout.downloadpager, null);
            recyclerView1 = view1.findViewById(R.id.recyclerview);
            View view2 = inflater.inflate(R.layout.downloadpager, null);
            recyclerView2 = view2.findViewById(R.id.recyclerview);
            mViewList.add(view1);
            mViewList.add(view2);
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            container.addView(mViewList.get(position));
            return mViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mViewList.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitle[position];
        }
    }

    private class TaskAdapter extends RecyclerView.Adapter<TaskHolder> {

        @Override
        public TaskHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(Download.this).inflate(R.layout.downloaditem, parent, false);
            return new TaskHolder(view);
        }

        /**
         * The position indexes the manager's live task list, so any add or remove there must be
         * followed by notifyDataSetChanged, as each caller here does. Each bind sets the
         * long-press, the progress listener and the button for that task.
         */
        @Override
        public void onBindViewHolder(final TaskHolder holder, int position) {
            final DownloadInfo info = downloadmanager.getAllTask().get(position);
            holder.refresh(info);
            holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    new AlertDialog.Builder(Download.this).setTitle("警告").setMessage("是否删除此下载任务及下载文件?")
                            .setNegativeButton("删除", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The file on disk is deleted only when some bytes have been
                                    // written. A task with nothing downloaded is just removed from
                                    // the manager.
                                    if (info.getDownloadLength() > 0) {
                                        downloadmanager.removeTask(info.getTaskKey());
                                        new File(info.getTargetPath()).delete();
                                        taskAdapter.notifyDataSetChanged();
                                    } else {
                                        downloadmanager.removeTask(info.getTaskKey());
                                        taskAdapter.notifyDataSetChanged();
                                    }
                                }
                            }).setPositiveButton("取消", null).create().show();
                    return true;
                }
            });
            info.setListener(new DownloadListener() {
                @Override
                public void onProgress(DownloadInfo downloadInfo) {
                    holder.refresh(info);
                }

                @Override
                public void onFinish(DownloadInfo downloadInfo) {
                    // A finished task of 1000 bytes or less stays in the list, with an error
                    // prefix added to its name. A larger one is removed from the task list, and
                    // its file then shows on the second tab at the next rescan.
                    if (info.getTotalLength() <= 1000) {
                        info.setFileName("下载错误，请选择默认线路下载" + info.getFileName());
                    } else {
                        downloadmanager.removeTask(info.getTaskKey());
                    }
                    taskAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(DownloadInfo downloadInfo, String errorMsg, Exception e) {
                    holder.bt.setText("重试");
                    holder.size.setText("任务已暂停");
                }
            });

            // Only states 3, 2, 0 and 5 react. State 2 pauses the task. The other three call
            // download again with the task's URL and the screen's cookie, which adds a task named
            // from the current count, and then they re-post the VIP check. The button text is set
            // here before the manager reports back.
            holder.bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (info.getState() == 3) {
                        holder.bt.setText("继续");
                        download(info.getUrl(), cookie);
                        handler.postDelayed(runnable, 1000);
                    } else if (info.getState() == 2) {
                        holder.bt.setText("暂停");
                        downloadmanager.pauseTask(info.getTaskKey());
                    } else if (info.getState() == 0) {
                        holder.bt.setText("暂停");
                        download(info.getUrl(), cookie);
                        handler.postDelayed(runnable, 1000);
                    } else if (info.getState() == 5) {
                        holder.bt.setText("暂停");
                        download(info.getUrl(), cookie);
                        handler.postDelayed(runnable, 1000);
                    }
                }
            });
        }


        @Override
        public int getItemCount() {
            return downloadmanager.getAllTask().size();
        }
    }

    private class TaskHolder extends RecyclerView.ViewHolder {
        View view;
        TextView name, size, Speed;
        Button bt;

        public TaskHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            name = view.findViewById(R.id.name);
            size = view.findViewById(R.id.size);
            Speed = view.findViewById(R.id.speed);
            bt = view.findViewById(R.id.bt);
        }


        /**
         * The speed is in bytes and is shifted right by 10, which is integer division by 1024, so
         * 5000 shows "4KB/S". While no bytes have arrived, the size text is left as it was. For
         * states 3 and 0 the speed line is then replaced by the paused message, whatever was set
         * above.
         */
        public void refresh(DownloadInfo info) {
            name.setText(info.getFileName());
            String cursize = android.text.format.Formatter.formatFileSize(Download.this, info.getDownloadLength());
            String totalsize = android.text.format.Formatter.formatFileSize(Download.this, info.getTotalLength());
            String speed = "速度：" + (info.getNetworkSpeed() >> 10) + "KB/S";
            if (info.getDownloadLength() <= 0) {
                Speed.setText("连接资源中...");
            } else {
                size.setText(cursize + "/" + totalsize);
                Speed.setText(speed);
            }
            if (info.getState() == 3) {
                bt.setText("继续");
                Speed.setText("任务已暂停");
            } else if (info.getState() == 2) {
                bt.setText("暂停");
            } else if (info.getState() == 0) {
                bt.setText("继续");
                Speed.setText("任务已暂停");
            }
        }
    }

    private class FileAdapter extends RecyclerView.Adapter<FileHolder> {

        @Override
        public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(Download.this).inflate(R.layout.downloaditem2, parent, false);
            return new FileHolder(view);
        }

        @Override
        public void onBindViewHolder(FileHolder holder, final int position) {
            // The name is captured once per bind and used by the click handlers below. Those
            // handlers read files by position when clicked, so they rely on getfiles having
            // notified the adapter after any change.
            final String name = files.get(position).getAbsoluteFile().getName();
            // The icon is picked by file name ending. A name matching none of the four groups
            // gets no icon.
            if (videotype(name)) {
                holder.img_type.setImageResource(R.drawable.type_video);
            } else if (ziptype(name)) {
                holder.img_type.setImageResource(R.drawable.type_zip);
            } else if (musictype(name)) {
                holder.img_type.setImageResource(R.drawable.type_music);
            } else if (imgtype(name)) {
                holder.img_type.setImageResource(R.drawable.type_img);
            } else {
                holder.img_type.setImageDrawable(null);
            }
            holder.name.setText(name);
            holder.size.setText(android.text.format.Formatter.formatFileSize(Download.this, files.get(position).getAbsoluteFile().length()));
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (videotype(name)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(files.get(position).getAbsoluteFile()), "video/*");
                        startActivity(intent);
                    } else if (imgtype(name)) {
                        Intent intent = new Intent(Download.this, OpenImg.class);
                        intent.putExtra("imgurl", files.get(position).getAbsoluteFile().getAbsolutePath());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(files.get(position).getAbsoluteFile()), "*/*");
                        startActivity(intent);
                    }
                }
            });
            holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new AlertDialog.Builder(Download.this).setTitle("警告").setMessage("是否删除此文件?")
                            .setNegativeButton("删除", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // After deleting, the folder is rescanned rather than the one
                                    // row being removed, so positions stay in step with files.
                                    new File(files.get(position).getAbsoluteFile().getAbsolutePath()).delete();
                                    getfiles();
                                }
                            }).setPositiveButton("取消", null).create().show();
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return files.size();
        }
    }

    /**
     * Looks for each extension anywhere in the last five characters, so a four-character extension
     * may be followed by one more character: "ab.mp4" and "a.mp4x" both match. Names of five
     * characters or fewer never match, so "x.mp4" does not. The test is case-sensitive, so ".Mp4"
     * fails.
     */
    public boolean videotype(String url) {//视频分类
        boolean found = false;
        String[] strs = {".avi", ".AVI", ".rmvb", ".mpg", ".mpe", ".wmv", ".mp4", ".MP4", ".mkv", ".MKV", ".vob", ".mpeg", ".divx"};
        if (url.length() > 5) {
            for (int i = 0; i < strs.length; i++) {
                if (url.substring(url.length() - 5, url.length()).indexOf(strs[i]) != -1) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Same five-character window as videotype: "ab.png" matches, but "a.png" is too short. Only
     * lower-case extensions are listed.
     */
    public boolean imgtype(String url) {//图片分类
        boolean found = false;
        String[] strs = {".jpg", ".jpeg", ".png", ".gif"};
        if (url.length() > 5) {
            for (int i = 0; i < strs.length; i++) {
                if (url.substring(url.length() - 5, url.length()).indexOf(strs[i]) != -1) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Uses a four-character window, and every extension listed is four characters long, so the
     * name must end exactly with one. The name must also be longer than four characters, so ".mp3"
     * alone does not match.
     */
    public boolean musictype(String url) {//音乐分类
        boolean found = false;
        String[] strs = {".mp3", ".wav", ".wma", ".ape", ".ogg", ".aac"};
        if (url.length() > 4) {
            for (int i = 0; i < strs.length; i++) {
                if (url.substring(url.length() - 4, url.length()).indexOf(strs[i]) != -1) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Same exact four-character ending test as musictype. Upper and lower case of each extension
     * are listed, but mixed case such as ".Zip" does not match.
     */
    public boolean ziptype(String url) {
        boolean found = false;
        String[] strs = {".zip", ".rar", ".ZIP", ".RAR"};
        if (url.length() > 4) {
            for (int i = 0; i < strs.length; i++) {
                if (url.substring(url.length() - 4, url.length()).indexOf(strs[i]) != -1) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    private class FileHolder extends RecyclerView.ViewHolder {
        View view;
        ImageView img_type;
        TextView name, size;

        public FileHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            img_type = view.findViewById(R.id.img_type);
            name = view.findViewById(R.id.name);
            size = view.findViewById(R.id.size);
        }
    }

    /**
     * Pauses every task before opening MainActivity, so downloads do not keep running after a
     * login broadcast.
     */
    private class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            downloadmanager.pauseAllTask();
            startActivity(new Intent(Download.this, MainActivity.class));
        }
    }

    /**
     * Both calls clear the handler queue, so the delayed VIP check cannot run against a destroyed
     * activity. Unregistering first stops any broadcast from arriving during teardown.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        handler.removeCallbacks(runnable);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
