// Stand-in for OkGo 2.x's FileCallback: saves the body into the primary storage's download folder.
package com.lzy.okgo.callback;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.Response;

/**
 * Copies the body into the named file under external Downloads, posting progress to the main
 * looper at most every 200 ms and once at the end, where an unknown length is reported as the
 * bytes read.
 */
public abstract class FileCallback extends AbsCallback<File> {
    private final String fileName;

    public FileCallback(String fileName) {
        this.fileName = fileName;
    }

    public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
    }

    @Override
    public File convertResponse(Response response) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File file = new File(dir, fileName);
        Handler main = new Handler(Looper.getMainLooper());
        long total = response.body().contentLength(), current = 0, mark = 0, last = System.currentTimeMillis();
        byte[] buf = new byte[8192];
        InputStream in = response.body().byteStream();
        FileOutputStream out = new FileOutputStream(file);
        try {
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                current += n;
                long now = System.currentTimeMillis();
                if (now - last >= 200) {
                    progress(main, current, total, (current - mark) * 1000 / (now - last));
                    mark = current;
                    last = now;
                }
            }
        } finally {
            out.close();
        }
        progress(main, current, total < 0 ? current : total, 0);
        return file;
    }

    private void progress(Handler main, final long current, final long total, final long speed) {
        main.post(new Runnable() {
            @Override
            public void run() {
                downloadProgress(current, total, total > 0 ? (float) current / total : 0, speed);
            }
        });
    }
}
