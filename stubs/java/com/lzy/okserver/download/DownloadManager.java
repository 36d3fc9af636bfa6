// Stand-in for okserver's DownloadManager: runs downloads through the request on a pool; a paused or failed task resumes with Range, a new or finished one starts from 0.
package com.lzy.okserver.download;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.request.BaseRequest;
import com.lzy.okserver.listener.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Response;

public class DownloadManager {
    /**
     * Tasks live only in this in-memory list and are lost with the process. okserver, by contrast,
     * also keeps its tasks in its database.
     */
    private final List<DownloadInfo> tasks = new ArrayList<>();
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(3, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private String targetFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

    DownloadManager() {
    }

    public ThreadPoolExecutor getThreadPool() {
        return pool;
    }

    public List<DownloadInfo> getAllTask() {
        return tasks;
    }

    public String getTargetFolder() {
        return targetFolder;
    }

    public void setTargetFolder(String targetFolder) {
        this.targetFolder = targetFolder;
    }

    public void addTask(String fileName, String taskKey, BaseRequest request, DownloadListener listener) {
        DownloadInfo info = find(taskKey);
        if (info == null) {
            info = new DownloadInfo(taskKey, fileName, new File(targetFolder, fileName).getAbsolutePath());
            tasks.add(info);
        } else if (info.state == 1 || info.state == 2) {
            return;
        }
        info.request = request;
        if (listener != null) {
            info.listener = listener;
        }
        info.missed = null;
        final DownloadInfo task = info;
        final boolean fresh = info.state == 0 || info.state == 4;
        final int run;
        synchronized (task) {
            run = ++task.run;
            task.state = 1;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                download(task, run, fresh);
            }
        });
    }

    public void pauseTask(String taskKey) {
        DownloadInfo info = find(taskKey);
        if (info != null && (info.state == 1 || info.state == 2)) {
            stop(info);
            info.state = 3;
            info.networkSpeed = 0;
            notify(info, 0, null);
        }
    }

    public void pauseAllTask() {
        for (DownloadInfo info : new ArrayList<>(tasks)) {
            pauseTask(info.taskKey);
        }
    }

    public void removeTask(String taskKey) {
        DownloadInfo info = find(taskKey);
        if (info != null) {
            stop(info);
            tasks.remove(info);
        }
    }

    private DownloadInfo find(String taskKey) {
        for (DownloadInfo info : tasks) {
            if (info.taskKey.equals(taskKey)) {
                return info;
            }
        }
        return null;
    }

    private void stop(DownloadInfo info) {
        Call call;
        synchronized (info) {
            info.run++;
            call = info.call;
            info.call = null;
        }
        if (call != null) {
            call.cancel();
        }
    }

    private void download(DownloadInfo info, int run, boolean fresh) {
        Response response = null;
        try {
            File file = new File(info.targetPath);
            file.getParentFile().mkdirs();
            long start = fresh || !file.exists() ? 0 : file.length();
            Call call = info.request.newCall(start);
            synchronized (info) {
                if (info.run != run) {
                    return;
                }
                info.call = call;
                info.state = 2;
            }
            response = call.execute();
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            if (response.code() != 206) {
                start = 0;
            }
            long length = response.body().contentLength();
            info.totalLength = length < 0 ? -1 : start + length;
            info.downloadLength = start;
            InputStream in = response.body().byteStream();
            FileOutputStream out = new FileOutputStream(file, start > 0);
            try {
                byte[] buf = new byte[8192];
                long mark = start, last = System.currentTimeMillis();
                for (int n; info.run == run && (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    info.downloadLength += n;
                    long now = System.currentTimeMillis();
                    if (now - last >= 200) {
                        info.networkSpeed = (info.downloadLength - mark) * 1000 / (now - last);
                        mark = info.downloadLength;
                        last = now;
                        notify(info, 0, null);
                    }
                }
            } finally {
                out.close();
            }
            end(info, run, 4, null);
        } catch (Exception e) {
            end(info, run, 5, e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    private void end(DownloadInfo info, int run, int state, Exception e) {
        synchronized (info) {
            if (info.run != run) {
                return;
            }
            info.call = null;
            info.state = state;
            if (state == 4) {
                info.totalLength = info.downloadLength;
            }
        }
        info.networkSpeed = 0;
        notify(info, state, e);
    }

    private void notify(final DownloadInfo info, final int state, final Exception e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DownloadListener l = info.listener;
                if (l == null) {
                    if (state != 0) {
                        info.missed = this;
                    }
                    return;
                }
                if (state == 4) {
                    l.onFinish(info);
                } else if (state == 5) {
                    l.onError(info, e.getMessage(), e);
                } else {
                    l.onProgress(info);
                }
            }
        });
    }
}
