// Stand-in for okserver's DownloadInfo: one task (an end no listener heard goes to the next one set); state 0 none, 1 waiting, 2 downloading, 3 paused, 4 finished, 5 error.
package com.lzy.okserver.download;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.request.BaseRequest;
import com.lzy.okserver.listener.DownloadListener;

import okhttp3.Call;

/**
 * Holds one task's state for the manager; setListener posts any stored missed end to the main
 * looper once, so a listener set after the task ended still hears it.
 */
public class DownloadInfo {
    final String taskKey, targetPath;
    String fileName;
    volatile long downloadLength, totalLength, networkSpeed;
    volatile int state;
    int run;
    Call call;
    BaseRequest request;
    DownloadListener listener;
    Runnable missed;

    DownloadInfo(String taskKey, String fileName, String targetPath) {
        this.taskKey = taskKey;
        this.fileName = fileName;
        this.targetPath = targetPath;
    }

    public String getUrl() {
        return request.getUrl();
    }

    public String getTaskKey() {
        return taskKey;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public long getDownloadLength() {
        return downloadLength;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public long getNetworkSpeed() {
        return networkSpeed;
    }

    public int getState() {
        return state;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
        if (missed != null) {
            new Handler(Looper.getMainLooper()).post(missed);
            missed = null;
        }
    }
}
