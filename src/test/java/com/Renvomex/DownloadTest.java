/*
 * Robolectric tests of the Download screen against StubServer. They drive the okserver
 * DownloadManager singleton, whose task list is shared by every test and emptied before each one.
 * create runs only onCreate, so a test can act before show finishes the lifecycle. hold fills the
 * manager's threads so that a new task stays queued while the test sends broadcasts or moves the
 * clock. The tests cover progress and pause, finished files, an unlistable folder, name cleaning
 * and type checks, the task cap and the non-VIP pause.
 */
package com.Renvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.lzy.okserver.download.DownloadInfo;
import com.lzy.okserver.download.DownloadManager;
import com.lzy.okserver.download.DownloadService;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs 17-18: downloads and finished files; file names and types, the task cap, the non-VIP pause. */
public class DownloadTest extends Base {
    /**
     * A stub path under one info hash, where a trailing number picks the file: 1 gives 6144 bytes,
     * 4 a failing download and 9 a JPEG.
     */
    private static final String FILES = "/files/49f508f831ee8a4551e7847a06fef387c1fdd777/";
    private static final DownloadManager M = DownloadService.getDownloadManager();
    /**
     * tasks is read again after each action, so it is expected to reflect the manager's current
     * tasks.
     */
    private static final List<DownloadInfo> tasks = M.getAllTask();

    @Before
    public void clearTasks() {
        // Copies the list before removing, because removeTask changes tasks while it is being
        // iterated.
        for (DownloadInfo i : new ArrayList<>(tasks)) M.removeTask(i.getTaskKey());
    }

    private static ActivityController<Download> create(String name, String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Download.class);
        intent.putExtra("name", name);
        intent.putExtra("downloadurl", System.getProperty("stubs.server") + path);
        intent.putExtra("cookie", "c0ffee");
        return Robolectric.buildActivity(Download.class, intent).create();
    }

    private static Download show(ActivityController<Download> c) {
        // Finishes the lifecycle that create started; keeping the two apart lets a test move the
        // clock between onCreate and onResume.
        return c.start().postCreate(null).resume().visible().get();
    }

    /** Idles without moving the clock: the one-second check stays pending. */
    private static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600; i++) {
            // idle runs only tasks that are already due, while the sleep gives the download
            // threads real time. 600 rounds of 30 ms make about 18 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(30);
        }
        fail("timed out");
    }

    private static View row(Download d, int page, int i) {
        // Page 0 holds running tasks and page 1 finished files; the page's child view is taken to
        // be its RecyclerView.
        RecyclerView rv = (RecyclerView) ((ViewPager) d.findViewById(R.id.viewpager)).getChildAt(page);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
        return h == null ? null : h.itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        // The negative button acts as the confirm in these dialogs, for example when deleting a
        // task.
        click(((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
    }

    /** Keeps the five download threads busy: a new task waits until countDown. */
    private static CountDownLatch hold() {
        CountDownLatch hold = new CountDownLatch(1);
        ThreadPoolExecutor pool = M.getThreadPool();
        // Raising the core size first gives each of the five blocking jobs its own thread instead
        // of queueing them behind one another.
        pool.setCorePoolSize(5);
        for (int i = 0; i < 5; i++) pool.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        return hold;
    }

    @Test
    public void taskShowsProgressPausesResumesFinishesOrIsDeleted() throws Exception {
        CountDownLatch hold = hold();
        Download d = show(create("盗梦空间.mp4", FILES + "1?host=x"));
        DownloadInfo info = tasks.get(0);
        // The test expects the "login" broadcast to leave the queued task paused (state 3) and to
        // start MainActivity.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("login"));
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        assertEquals(3, info.getState());
        assertEquals(MainActivity.class.getName(), next(d).getComponent().getClassName());
        // The row button toggles. The first press resumes the task to downloading (state 2), and
        // the second pauses it with "任务已暂停" and a done/total size. The third press resumes it
        // until it finishes.
        click(row(d, 0, 0).findViewById(R.id.bt));
        until(() -> info.getState() == 2 && info.getDownloadLength() > 0);
        click(row(d, 0, 0).findViewById(R.id.bt));
        assertEquals(3, info.getState());
        assertEquals("任务已暂停", text(row(d, 0, 0), R.id.speed));
        assertTrue(text(row(d, 0, 0), R.id.size).contains("/"));
        click(row(d, 0, 0).findViewById(R.id.bt));
        until(() -> tasks.isEmpty());
        // A finished task leaves the list, and its file is named soku_0_ plus the given name and
        // holds all 6144 bytes.
        assertEquals(6144, new File(M.getTargetFolder(), "soku_0_盗梦空间.mp4").length());
        // Adding the same download again also finishes, and the file still has 6144 bytes
        // afterwards.
        show(create("盗梦空间.mp4", FILES + "1?host=x"));
        until(() -> tasks.isEmpty());
        assertEquals(6144, new File(M.getTargetFolder(), "soku_0_盗梦空间.mp4").length());

        Download d2 = show(create("预告片.mp4", FILES + "4"));
        File small = new File(tasks.get(0).getTargetPath());
        // File 4 fails, so the row's name gets the error prefix that asks for the default line.
        // The partial file stays until the row is long-pressed and the delete confirmed.
        until(() -> row(d2, 0, 0) != null && text(row(d2, 0, 0), R.id.name).startsWith("下载错误"));
        assertEquals("下载错误，请选择默认线路下载soku_0_预告片.mp4", text(row(d2, 0, 0), R.id.name));
        assertTrue(small.exists());
        row(d2, 0, 0).performLongClick();
        confirm();
        assertTrue(tasks.isEmpty());
        assertFalse(small.exists());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void finishedFilesShowOpenAndDeleteAndMenuHelps() throws Exception {
        MainActivity main = main();
        click(main.findViewById(R.id.download));
        Download d = start(Download.class, next(main));
        // Five soku_ files cover video, zip, music, image and other types. x.mp4 lacks the prefix
        // and must not be listed, so page 1 shows rows 0 to 4 only.
        List<String> names = Arrays.asList("soku_1_a.mp4", "soku_2_b.zip", "soku_3_c.mp3", "soku_4_d.jpg", "soku_5_e.txt", "x.mp4");
        for (String n : names) new File(M.getTargetFolder(), n).createNewFile();
        try (InputStream jpg = new URL(System.getProperty("stubs.server") + FILES + "9").openStream()) {
            // The image file gets real JPEG bytes from the stub so that OpenImg can decode it.
            Files.copy(jpg, new File(M.getTargetFolder(), "soku_4_d.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ((ViewPager) d.findViewById(R.id.viewpager)).setCurrentItem(1);
        waitFor(() -> row(d, 1, 4) != null && row(d, 1, 5) == null);
        int[] icons = {R.drawable.type_video, R.drawable.type_zip, R.drawable.type_music, R.drawable.type_img};
        for (int i = 0; i < 5; i++) {
            // Rows may come in any order, so each one is matched back to its index in names; only
            // the first four types have their icon checked.
            int k = names.indexOf(text(row(d, 1, i), R.id.name));
            if (k < 4) {
                ImageView img = (ImageView) row(d, 1, i).findViewById(R.id.img_type);
                assertEquals(icons[k], shadowOf(img.getDrawable()).getCreatedFromResId());
            }
            click(row(d, 1, i));
            Intent open = next(d);
            if (k == 3) {
                assertTrue(open.getStringExtra("imgurl").endsWith("/soku_4_d.jpg"));
                ImageView picture = start(OpenImg.class, open).findViewById(R.id.imgview);
                waitFor(() -> picture.getDrawable() != null);
            } else {
                assertEquals(k == 0 ? "video/*" : "*/*", open.getType());
            }
        }
        // Long-pressing and confirming deletes the first row's file, which leaves four rows.
        row(d, 1, 0).performLongClick();
        confirm();
        waitFor(() -> row(d, 1, 3) != null && row(d, 1, 4) == null);

        shadowOf(d).clickMenuItem(R.id.item_1);
        assertTrue(msg().startsWith("你当前只支持保存在内置存储卡"));
        shadowOf(d).clickMenuItem(R.id.item_2);
        assertEquals("删除下载任务请长按需要删除的任务即可", msg());
        shadowOf(d).clickMenuItem(R.id.item_3);
        assertTrue(msg().startsWith("如果下载任务经常自动暂停"));
    }

    @Test
    public void unlistableFolderIsReportedAtStartAndOnTheFinishedTab() throws Exception {
        // A file where the folder should be: it cannot be listed, as when storage access is denied.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "So库下载").createNewFile());
        MainActivity main = main();
        click(main.findViewById(R.id.download));
        Download d = start(Download.class, next(main));
        Dialog first = dialog();
        // The unlistable folder is reported once when the screen starts, and again in a new dialog
        // on switching to the finished tab.
        assertTrue(msg().startsWith("你禁止了软件读写手机存储权限"));
        ((ViewPager) d.findViewById(R.id.viewpager)).setCurrentItem(1);
        waitFor(() -> dialog() != first);
        assertTrue(msg().startsWith("你禁止了软件读写手机存储权限"));
    }

    @Test
    public void fileNamesDropForbiddenCharactersAndTypesReadTheTail() {
        Download d = start(Download.class, new Intent());
        // Each of | \ / : * ? " < > ' is dropped from the name.
        assertEquals("soku_0_ab.mp4", d.getfilename("soku_0_a|\\/:*?\"<>'b.mp4"));
        assertTrue(d.videotype("ab.mp4") && d.videotype("a.rmvb") && d.videotype("ab.MKV"));
        // The asserts pin down length and case. Video and image names need at least 6 characters:
        // ab.mp4 and a.rmvb pass, a.mp4 and a.png fail. Music and archive names need at least 5:
        // a.mp3 passes, .mp3 fails. Case matters, since ab.MKV and a.ZIP pass but ab.Mp4 and
        // ab.JPG do not.
        assertFalse(d.videotype("a.mp4") || d.videotype("ab.Mp4") || d.videotype("a.mp4.x"));
        assertTrue(d.imgtype("a.jpeg") && d.imgtype("ab.png"));
        assertFalse(d.imgtype("a.png") || d.imgtype("ab.JPG"));
        assertTrue(d.musictype("a.mp3") && d.ziptype("a.rar") && d.ziptype("a.ZIP"));
        assertFalse(d.musictype(".mp3") || d.musictype("a.flac") || d.ziptype(".zip") || d.ziptype("a.7z"));
    }

    @Test
    public void sixthTaskIsRefused() {
        for (int i = 1; i <= 5; i++) show(create("t" + i, FILES + "4?n=" + i));
        assertEquals(5, tasks.size());
        // Five tasks fill the cap, so a sixth is refused with a dialog and the count stays at 5.
        show(create("t6", FILES + "4?n=6"));
        assertEquals(5, tasks.size());
        assertEquals("添加新任务失败，最多同时支持5个任务下载", msg());
    }

    @Test
    public void nonVipTasksArePausedAfterOneSecond() {
        CountDownLatch hold = hold();
        ActivityController<Download> c = create("原声.mp3", FILES + "7");
        // At 999 ms the task is still waiting (state 1). One more millisecond reaches the
        // one-second check, which pauses the task (state 3) and opens the non-VIP dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(1, tasks.get(0).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        hold.countDown();
        assertEquals(3, tasks.get(0).getState());
        assertTrue(msg().startsWith("非vip用户，任务已暂停"));
        confirm();
        Intent intent = next(c.get());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Confirming starts MainActivity with an empty "msg" extra. Its getmsg treats any non-null
        // msg, even "", as a reason to open the user screen.
        assertEquals("", intent.getStringExtra("msg"));
    }
}
