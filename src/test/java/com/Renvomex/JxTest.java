/*
 * Exercises jxActivity, which lists the files of a magnet link, along with its file dialog,
 * options menu, alternate player lines, VideoPlayActivity, and helper methods that sort file names
 * by extension. jx() always enters through the home cloud-play dialog, so the activity gets the
 * same intent extras a user would produce. tap() opens a file's dialog and returns it. A hash with
 * no file info leads to a message dialog instead of a list, and the non-VIP actions end in refusal
 * toasts or messages rather than intents.
 */
package com.Renvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 11-14: files of a magnet, their dialog, the menu, the player; the type rules and testfh. */
public class JxTest extends Base {
    /**
     * The file list for this hash holds 11 entries, and most tests here use it.
     */
    private static final String ALL = "49f508f831ee8a4551e7847a06fef387c1fdd777";

    /**
     * The name is set to the first 4 characters of the hash, after a fixed word, so the favourite
     * written by the menu test can be matched by name.
     */
    private static jxActivity jx(String hash) {
        MainActivity main = main();
        click(main.findViewById(R.id.yb));
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.et_hash)).setText("magnet:?xt=urn:btih:" + hash);
        ((EditText) d.findViewById(R.id.et_name)).setText("合集 " + hash.substring(0, 4));
        click(d.findViewById(R.id.tj));
        return start(jxActivity.class, next(main));
    }

    /**
     * Keeps the dialog that was showing before the click, then waits for a different one that has
     * bt_play, so a stale dialog is never returned. If row is not below the item count, the first
     * wait never succeeds.
     */
    private static Dialog tap(jxActivity a, int row) throws Exception {
        RecyclerView rv = a.findViewById(R.id.recyclerview);
        waitFor(() -> rv.getAdapter().getItemCount() > row);
        rv.scrollToPosition(row);
        waitFor(() -> rv.findViewHolderForAdapterPosition(row) != null);
        Dialog before = dialog();
        click(rv.findViewHolderForAdapterPosition(row).itemView);
        waitFor(() -> dialog() != before && dialog().findViewById(R.id.bt_play) != null);
        return dialog();
    }

    /**
     * Plays row 0 of the ALL list and returns the intent that the play button fired.
     */
    private static Intent play() throws Exception {
        jxActivity a = jx(ALL);
        click(tap(a, 0).findViewById(R.id.bt_play));
        return next(a);
    }

    @Test
    public void filesListedByTypeRowOffersDialogEmptyShowsMag() throws Exception {
        jxActivity a = jx(ALL);
        RecyclerView rv = a.findViewById(R.id.recyclerview);
        // The full list is expected to hold 11 files, and the order below is fixed name by name.
        waitFor(() -> rv.getAdapter().getItemCount() == 11);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < 11; i++) {
            rv.scrollToPosition(i);
            // The condition is always true, so this waitFor is used only for its idling step,
            // which lets the scrolled row get bound.
            waitFor(() -> true);
            names.append(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name)).getText()).append(';');
        }
        assertEquals("盗梦空间.2010.mp4;盗梦空间.2010.avi;花絮.mkv;预告片.mp4;海报合集.zip;字幕.rar;原声OST.mp3;海报.jpg;剧照.png;原声OST.flac;说明.txt;", names.toString());
        // Row 4 is the zip archive, and its dialog still offers a download button.
        assertTrue(tap(a, 4).findViewById(R.id.bt_download).isShown());
        // This hash has no file info, so a message dialog appears in place of the list. Its copy
        // and open buttons are refused for non-VIP users, and no intent fires.
        jxActivity b = jx("0000000000000000000000000000000000000abc");
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.tv_msg) != null);
        Dialog mag = dialog();
        assertEquals("暂未获取到该资源的文件信息", ((TextView) mag.findViewById(R.id.tv_msg)).getText().toString());
        click(mag.findViewById(R.id.bt_copyurl));
        assertEquals("您还不是vip会员，无法复制资源链接", toast());
        click(mag.findViewById(R.id.bt_openxunlei));
        assertEquals("您还不是vip会员，无法使用此功能", toast());
        assertNull(next(b));
    }

    @Test
    public void dialogPlaysVideoOffersLinesAndChecksVip() throws Exception {
        jxActivity a = jx(ALL);
        // Play on the zip row is refused with a toast because the file is not a video.
        click(tap(a, 4).findViewById(R.id.bt_play));
        assertEquals("此资源不是视频资源，请下载后查看。", toast());
        Dialog d = tap(a, 1);
        click(d.findViewById(R.id.bt_play));
        Intent play = next(a);
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("盗梦空间.2010.avi", play.getStringExtra("name"));
        // The stream URL is built from the stubs.server property, the hash and a 1-based file
        // index: row 1 gives /files/<hash>/2.
        assertTrue(play.getStringExtra("url").startsWith(System.getProperty("stubs.server") + "/files/" + ALL + "/2?host="));
        // The cookie extra must be exactly 16 characters long, and the player later sends it as
        // the FTN5K cookie.
        assertEquals(16, play.getStringExtra("cookie").length());
        click(d.findViewById(R.id.bt_download));
        assertTrue(msg().startsWith("你还不是vip会员"));
        // bt_play2 opens a chooser with 4 lines. Its negative button reports the VIP refusal, and
        // its neutral button reports that the backup player failed, then opens a second dialog
        // whose negative button fires the app-details settings intent.
        click(d.findViewById(R.id.bt_play2));
        AlertDialog lines = (AlertDialog) dialog();
        assertEquals(4, lines.getListView().getCount());
        click(lines.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(msg().startsWith("你还不是vip会员"));
        click(lines.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(msg().startsWith("备用播放器加载失败"));
        click(((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", next(a).getAction());
        // Idling the main looper for 91 seconds is enough for a delayed task to send an intent
        // back to MainActivity with msg set to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        Intent back = next(a);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("play", back.getStringExtra("msg"));
    }

    @Test
    public void menuFavouritesOnceAndChecksVip() throws Exception {
        String hash = "1234567890abcdef1234567890abcdef12345678";
        jxActivity a = jx(hash);
        shadowOf(a).clickMenuItem(R.id.item_1);
        assertEquals("收藏成功", toast());
        // Adding a favourite writes like.txt under external storage in the backup folder, as name=
        // and hash= pairs that hold the full magnet link.
        assertTrue(new String(Files.readAllBytes(Paths.get(getPath.getStoragePath(a, false), "So库收藏备份", "like.txt")), "UTF-8").contains("name=合集 1234,hash=magnet:?xt=urn:btih:" + hash));
        // A second add of the same link is refused as a duplicate.
        shadowOf(a).clickMenuItem(R.id.item_1);
        assertEquals("此条资源已经被收藏", toast());
        shadowOf(a).clickMenuItem(R.id.item_2);
        assertEquals("您还不是vip会员，无法复制资源链接", toast());
        shadowOf(a).clickMenuItem(R.id.item_3);
        assertEquals("您还不是vip会员，无法使用此功能", toast());
        assertNull(next(a));
    }

    @Test
    public void failedRequestsCloseTheSpinnerAndSayLoadFailed() throws Exception {
        // The first jx runs under OFF, so the file-list request fails: the loading dialog must be
        // dismissed and the load-failed toast shown. A normal activity then loads its rows, and a
        // row tap that fails under OFF must also close its spinner.
        via(OFF, () -> jx(ALL), () -> "加载失败，请稍后重试".equals(toast()) && !dialog().isShowing());
        RecyclerView rv = jx(ALL).findViewById(R.id.recyclerview);
        waitFor(() -> rv.getAdapter().getItemCount() > 0 && rv.findViewHolderForAdapterPosition(0) != null);
        via(OFF, () -> click(rv.findViewHolderForAdapterPosition(0).itemView), () -> !dialog().isShowing());
    }

    @Test
    public void playerPlaysGivenUrl() throws Exception {
        Intent intent = play();
        VideoPlayActivity p = start(VideoPlayActivity.class, intent);
        assertEquals(intent.getStringExtra("name"), p.getTitle().toString());
        VideoView v = p.findViewById(R.id.videoview);
        // VideoView keeps the URI and headers in the private fields mUri and mHeaders, so they are
        // read here by reflection.
        assertEquals(intent.getStringExtra("url"), ReflectionHelpers.getField(v, "mUri").toString());
        Map<String, String> headers = ReflectionHelpers.getField(v, "mHeaders");
        assertEquals("FTN5K=" + intent.getStringExtra("cookie"), headers.get("Cookie"));
        assertTrue(v.isPlaying());
    }

    @Test
    public void typeChecksAndTestfh() {
        jxActivity a = start(jxActivity.class, new Intent());
        // Each line pins cases the helpers must keep: upper-case extensions are accepted for mkv,
        // rar and zip, a bare extension such as .rar or .jpeg is rejected, lookalikes such as zipx
        // and ape2 are rejected, and mp4 and flac fail every check listed.
        assertTrue(a.videotype("ab.MKV") && a.videotype("ab.divx") && !a.videotype("a.mp4") && !a.videotype("a.mp4.txt"));
        assertTrue(a.ziptype("a.RAR") && !a.ziptype(".rar") && !a.ziptype("a.zipx"));
        assertTrue(a.musictype("a.ogg") && !a.musictype("a.flac") && !a.musictype("a.ape2"));
        assertTrue(a.imgtype("ab.jpeg") && a.imgtype("ab.gif") && !a.imgtype(".jpeg") && !a.imgtype("ab.JPG"));
        assertTrue(a.alltype("ab.wav") && a.alltype("ab.ZIP") && !a.alltype("ab.flac") && !a.alltype("a.mp4"));
        // testfh returns the code EETU-022 from the bracketed example. A name without such a code
        // gives an empty string, and an empty name gives the literal text null.
        assertEquals("EETU-022", a.testfh("[x]EETU-022 片"));
        assertEquals("", a.testfh("盗梦空间.2010"));
        assertEquals("null", a.testfh(""));
    }
}
