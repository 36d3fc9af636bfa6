/*
 * Drives SearchActivity's search view and result list, its pull-to-refresh, the no-results message
 * that changes once the package com.clss is installed, the companion-app download card, and
 * VideodataActivity's episode dialog with play, alternate player and download. search() enters
 * from the home ss entry, and episodes() runs a search and opens the first result. tap() clicks an
 * episode row and then a dialog button, and returns the intent that fired, or null when none did.
 */
package com.Renvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;

/** Jobs 15-16: video search, episodes and their dialog. */
public class SearchTest extends Base {
    private static SearchActivity search() throws Exception {
        MainActivity main = ready();
        click(main.findViewById(R.id.ss));
        return start(SearchActivity.class, next(main));
    }

    private static SearchView view(SearchActivity a) {
        // The SearchView is the action view of the search menu item, reached through the shadow's
        // options menu.
        return (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.search).getActionView();
    }

    private static String text(RecyclerView rv, int row, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    private static VideodataActivity episodes(String key) throws Exception {
        SearchActivity a = search();
        // Submitting the query runs the search, and the first result must be bound before it is
        // clicked.
        view(a).setQuery(key, true);
        RecyclerView rv = a.findViewById(R.id.listview);
        waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null);
        click(rv.findViewHolderForAdapterPosition(0).itemView);
        return start(VideodataActivity.class, next(a));
    }

    private static Intent tap(VideodataActivity a, int row, int button) throws Exception {
        RecyclerView rv = a.findViewById(R.id.recyclerview);
        waitFor(() -> rv.findViewHolderForAdapterPosition(row) != null);
        click(rv.findViewHolderForAdapterPosition(row).itemView);
        click(dialog().findViewById(button));
        return next(a);
    }

    /**
     * Sends a downward drag at x=100 from y=10 to y=1500 in steps of 50 pixels, with every event
     * sharing one timestamp.
     */
    private static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 1500; y += 50) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1500, 0));
        Canvas c = new Canvas(Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888));
        ((ViewGroup) v).getChildAt(1).getAnimation().setStartTime(-100000);
        v.draw(c);
        v.draw(c);
    }

    @Test
    public void searchListsResultsRefreshesAndShowsMsg() throws Exception {
        SearchActivity a = search();
        RecyclerView rv = a.findViewById(R.id.listview);
        view(a).setQuery("琅琊", true);
        waitFor(() -> rv.getAdapter().getItemCount() == 1 && rv.findViewHolderForAdapterPosition(0) != null);
        assertEquals("琅琊榜", text(rv, 0, R.id.tv_name));
        // One result row shows the name, the date and the episode-count text.
        assertEquals("2015-09-19", text(rv, 0, R.id.tv_time));
        assertEquals("更新至3集", text(rv, 0, R.id.tv_info));
        // With submit set to false the query text only changes, and the pull is what runs the
        // search for the new term.
        view(a).setQuery("地球", false);
        pull(a.findViewById(R.id.refreshlayout));
        waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null && text(rv, 0, R.id.tv_name).equals("流浪地球"));
        // A search with no results shows a message suggesting an install and leaves the list
        // empty. Once com.clss is installed, the same search shows a plain not-found message
        // instead.
        view(a).setQuery("nothinghere", true);
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertTrue(msg().startsWith("没有找到相关资源，建议下载安装"));
        assertEquals(0, rv.getAdapter().getItemCount());
        PackageInfo app = new PackageInfo();
        app.packageName = "com.clss";
        shadowOf(a.getPackageManager()).installPackage(app);
        view(a).setQuery("nothinghere", true);
        waitFor(() -> "没有找到相关视频".equals(msg()));
    }

    @Test
    public void failedSearchOrEpisodesStopLoadingAndSaySo() throws Exception {
        SearchActivity a = search();
        // Under OFF the search fails with the load-failed toast, and the refresh spinner must have
        // stopped.
        via(OFF, () -> view(a).setQuery("琅琊", true), () -> "加载失败，请稍后重试".equals(toast()));
        assertFalse(((SwipeRefreshLayout) a.findViewById(R.id.refreshlayout)).isRefreshing());
        view(a).setQuery("琅琊", true);
        RecyclerView rv = a.findViewById(R.id.listview);
        waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null);
        click(rv.findViewHolderForAdapterPosition(0).itemView);
        Intent open = next(a);
        // Opening the episodes screen under OFF must also show the load-failed toast and dismiss
        // its loading dialog.
        via(OFF, () -> start(VideodataActivity.class, open), () -> "加载失败，请稍后重试".equals(toast()));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void companionAppCardDownloadsItAndOpensTheInstaller() throws Exception {
        SearchActivity a = search();
        // The companion-app card is visible from the start.
        assertTrue(a.findViewById(R.id.cilis_view).isShown());
        click(a.findViewById(R.id.cilis_view));
        // Its dialog's negative button starts the download with a toast.
        click(((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("正在下载...", toast());
        // The activity finishes once the download is done and fires an install intent for the
        // downloaded apk.
        waitFor(() -> a.isFinishing());
        Intent install = next(a);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/cilis.apk"));
        // The downloaded file must be exactly 4096 bytes long.
        assertEquals(4096, new File(Environment.getExternalStorageDirectory(), "Download/cilis.apk").length());
    }

    @Test
    public void resultOpensEpisodesWithPlayBackupAndDownload() throws Exception {
        VideodataActivity a = episodes("琅琊");
        // Episode URLs are this prefix plus a 1-based index, so row 0 maps to /1 and row 1 to /2.
        String files = System.getProperty("stubs.server") + "/files/f86158619062cadc3606c05b232b538792b677c1/";
        Intent play = tap(a, 0, R.id.bt_play);
        assertEquals(files + "1", play.getDataString());
        assertEquals("video/*", play.getType());
        click(dialog().findViewById(R.id.bt_play2));
        click(((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        Intent qq = next(a);
        // The alternate player's negative button sends the same URL to a fixed external package.
        assertEquals("com.tencent.mtt", qq.getComponent().getPackageName());
        assertEquals(files + "1", qq.getDataString());
        Intent down = tap(a, 1, R.id.bt_download);
        assertEquals(Download.class.getName(), down.getComponent().getClassName());
        // The download intent opens Download with a name built from the title and the episode
        // number, and with the episode's URL.
        assertEquals("琅琊榜第2集.mp4", down.getStringExtra("name"));
        assertEquals(files + "2", down.getStringExtra("downloadurl"));
    }

    @Test
    public void downloadRefusedForM3u8AndMissingUrl() throws Exception {
        // An m3u8 episode and an episode without a URL are both refused with a toast, and tap
        // returns null because no intent fired.
        assertNull(tap(episodes("地球"), 0, R.id.bt_download));
        assertEquals("此资源不支持下载。", toast());
        assertNull(tap(episodes("1988"), 1, R.id.bt_download));
        assertEquals("此资源不支持下载。", toast());
    }
}
