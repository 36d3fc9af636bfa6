/*
 * Robolectric tests of the film-detail screen's resource list, its row buttons and the video file
 * list, run against StubServer. film starts MovieDatailsActivity with an id, a name, a cover image
 * on the stub server and a tag. rows digs the RecyclerView out of its container, and row and name
 * read views from a bound holder. The later tests call ciliList's private helpers and getData
 * through reflection to check tag stripping, name matching and ordering.
 */
package com.Renvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import stubserver.StubServer;

/** Jobs 8-10: a film's resource list, its row actions, the play button's list; then the list's rules. */
public class CiliTest extends Base {
    /**
     * StubServer.start() is used here for the base URL it returns.
     */
    private static MovieDatailsActivity film(String id, String name) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MovieDatailsActivity.class);
        i.putExtra("id", id).putExtra("name", name).putExtra("img", StubServer.start() + "/img/c" + id + ".png").putExtra("tag", "热门");
        return start(MovieDatailsActivity.class, i);
    }

    private static RecyclerView rows(Activity a) {
        ViewGroup v = a.findViewById(R.id.recyclerview);
        // Returns the first RecyclerView child of the container; the loop has no end test, so the
        // container must hold one.
        for (int i = 0; ; i++) if (v.getChildAt(i) instanceof RecyclerView) return (RecyclerView) v.getChildAt(i);
    }

    private static View row(RecyclerView rv, int i, int id) {
        // findViewHolderForAdapterPosition returns null for rows that are not bound yet, so
        // callers first wait until the holder exists.
        return rv.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
    }

    private static String name(RecyclerView rv, int i) {
        return ((TextView) row(rv, i, R.id.ciliname)).getText().toString();
    }

    @Test
    public void resourceListScrapesLoadsMoreAndFallsBack() throws Exception {
        RecyclerView rv = rows(film("1000001", "盗梦空间"));
        // This film's first page is ten rows, and the holder check makes sure row 0 is laid out
        // before it is read.
        waitFor(() -> rv.getAdapter().getItemCount() == 10 && rv.findViewHolderForAdapterPosition(0) != null);
        assertEquals("盗梦空间.Inception.2010.REMUX.1080p", name(rv, 0));
        assertEquals("8.0 KB", ((TextView) row(rv, 0, R.id.size)).getText().toString());
        // Scrolling far past the end should make the list load more; the test expects one more
        // row, for 11 in all.
        rv.scrollBy(0, 100000);
        waitFor(() -> rv.getAdapter().getItemCount() == 11);
        RecyclerView hero = rows(film("1000003", "英雄"));
        waitFor(() -> hero.getAdapter().getItemCount() == 3);
        // The list behind the rows sits on the view two levels above the RecyclerView, and each of
        // its 3 names must begin with "英雄.Hero".
        List<Map<String, String>> heroes = ReflectionHelpers.getField(hero.getParent().getParent(), "listData");
        for (Map<String, String> m : heroes) assertTrue(m.get("name").startsWith("英雄.Hero"));
        // Film 1000008 is expected to find nothing and end with the no-resources toast.
        film("1000008", "肖申克的救赎");
        waitFor(() -> "没有搜索到相关资源".equals(toast()));
    }

    @Test
    public void failedEngineZeroFallsBackAndSaysNoneFound() throws Exception {
        // Fetches the engine list from yq.php, points engine 0 at a refused path and stores the
        // list in SetTing.yq_code for the screen to read. The test expects the screen to fall back
        // past the failing engine and, for 活着, end with the no-resources toast.
        JSONArray engines = new JSONArray(new String(new URL(StubServer.start() + "/yq.php").openStream().readAllBytes(), "UTF-8"));
        engines.getJSONObject(0).put("url", StubServer.start() + "/refused?q=%s&sort=%s&p=%d");
        SetTing.yq_code = engines.toString();
        try {
            film("1000020", "活着");
            waitFor(() -> "没有搜索到相关资源".equals(toast()));
        } finally {
            // yq_code is a static shared by all tests, so it is reset to "" even when the wait
            // fails.
            SetTing.yq_code = "";
        }
    }

    @Test
    public void rowActionsPlayFavouriteAndRefuseNonVip() throws Exception {
        MovieDatailsActivity a = film("1000002", "流浪地球");
        RecyclerView rv = rows(a);
        waitFor(() -> rv.getAdapter().getItemCount() == 6 && rv.findViewHolderForAdapterPosition(0) != null);
        click(row(rv, 0, R.id.bf));
        Intent play = next(a);
        assertEquals(jxActivity.class.getName(), play.getComponent().getClassName());
        // The play button passes the row's 40-character info hash to jxActivity.
        assertEquals("115e9f5e1c5db306a8cab5ac591f510ba801568b", play.getStringExtra("hash"));
        click(row(rv, 0, R.id.sc));
        assertEquals("收藏成功", toast());
        // A favourite is also written to a backup file on external storage. A second press on the
        // same row is refused as a duplicate.
        File backup = new File(Environment.getExternalStorageDirectory(), "So库收藏备份/like.txt");
        assertTrue(new String(Files.readAllBytes(backup.toPath()), "UTF-8").contains("115e9f5e1c5db306a8cab5ac591f510ba801568b"));
        click(row(rv, 0, R.id.sc));
        assertEquals("此条资源已经被收藏", toast());
        click(row(rv, 0, R.id.xl));
        // xl and fz are refused because the user is not a VIP.
        assertEquals("您还不是vip会员，无法使用此功能", toast());
        click(row(rv, 0, R.id.fz));
        assertEquals("您还不是vip会员，无法复制资源链接", toast());
    }

    @Test
    public void playButtonListsVideoFilesAndOffersTheDialog() throws Exception {
        MovieDatailsActivity a = film("1000001", "盗梦空间");
        // Waits for the film's details to set SetTing.pubdate before the info button is pressed.
        waitFor(() -> "2010".equals(SetTing.pubdate));
        click(a.findViewById(R.id.bt_info));
        // Robolectric records started activities instead of running them, so the recorded intent
        // is launched by hand.
        VideoBTActivity bt = start(VideoBTActivity.class, next(a));
        RecyclerView rv = bt.findViewById(R.id.recyclerview);
        waitFor(() -> rv.getAdapter().getItemCount() > 0 && rv.findViewHolderForAdapterPosition(1) != null);
        List<Map<String, String>> list = ReflectionHelpers.getField(bt, "listData");
        assertTrue(list.toString().contains("预告片.mp4"));
        // Row 1's data is overwritten with "99", which the test expects to fail, so clicking it
        // must bring up the "file does not exist or has expired" dialog.
        list.get(1).put("data", "99");
        rv.getAdapter().notifyItemChanged(1);
        waitFor(() -> rv.findViewHolderForAdapterPosition(1) != null);
        click(rv.findViewHolderForAdapterPosition(1).itemView);
        waitFor(() -> "该文件不存在或已失效".equals(msg()));
        click(rv.findViewHolderForAdapterPosition(0).itemView);
        waitFor(() -> dialog().findViewById(R.id.bt_play) != null);
        // bt_download is looked up while this dialog is still the latest one.
        View download = dialog().findViewById(R.id.bt_download);
        click(dialog().findViewById(R.id.bt_play));
        Intent intent = next(bt);
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        // The play URL must contain /files/<hash>/<data> of row 0, and the cookie must have 16
        // characters.
        assertTrue(intent.getStringExtra("url").contains("/files/" + list.get(0).get("hash") + "/" + list.get(0).get("data")));
        assertEquals(16, intent.getStringExtra("cookie").length());
        click(download);
        assertTrue(msg().startsWith("你还不是vip会员"));
    }

    @Test
    public void btListAndFileUrlFailuresCloseTheSpinner() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoBTActivity.class).putExtra("q", "盗梦空间").putExtra("pubdate", "2010");
        // With every request refused, the list load must toast a load failure and dismiss its
        // spinner. The file-URL lookup on a row click below must also dismiss its spinner.
        via(OFF, () -> start(VideoBTActivity.class, i), () -> "加载失败，请稍后重试".equals(toast()) && !dialog().isShowing());
        RecyclerView rv = start(VideoBTActivity.class, i).findViewById(R.id.recyclerview);
        waitFor(() -> rv.getAdapter().getItemCount() > 0 && rv.findViewHolderForAdapterPosition(0) != null);
        via(OFF, () -> click(rv.findViewHolderForAdapterPosition(0).itemView), () -> !dialog().isShowing());
    }

    @Test
    public void configThatIsNotJsonOffersRetry() throws Exception {
        // A local server answers every path with 200 and an HTML body, so the engine config cannot
        // be parsed as JSON.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("<html>502 Bad Gateway</html>".getBytes());
            ex.close();
        });
        page.start();
        SetTing.yq_code = "";
        try {
            via("http://127.0.0.1:" + page.getAddress().getPort(), () -> film("1000001", "盗梦空间"), () -> "配置文件加载失败，请重试".equals(msg()));
        } finally {
            page.stop(0);
        }
        // A config that fails to parse is not stored, so yq_code stays empty.
        assertEquals("", SetTing.yq_code);
    }

    @Test
    public void delHtmlTagDropsTagsAndSpaces() {
        // Tags and spaces are removed: "<b>盗梦空间</b>.Inception <i>2010</i>" becomes
        // "盗梦空间.Inception2010".
        assertEquals("盗梦空间.Inception2010", ReflectionHelpers.callStaticMethod(ciliList.class, "delHtmlTag",
                ClassParameter.from(String.class, "<b>盗梦空间</b>.Inception <i>2010</i>")));
    }

    @Test
    public void chineseNameKeptOnlyAsAWord() {
        assertTrue(ciliList.isContainChinese("Hero英雄"));
        assertFalse(ciliList.isContainChinese("Hero.2002"));
        ciliList c = new ciliList(RuntimeEnvironment.getApplication());
        // A name is kept only when the Chinese title stands as its own word. "英雄.Hero",
        // "[HD]英雄.2002" and "Hero.英雄" pass, while "英雄本色.1986" and "大英雄" join more Chinese
        // characters to the title and fail.
        String[] names = {"英雄.Hero", "[HD]英雄.2002", "Hero.英雄", "英雄本色.1986", "大英雄"};
        boolean[] kept = {true, true, true, false, false};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], kept[i], ReflectionHelpers.callInstanceMethod(c, "teststr",
                    ClassParameter.from(String.class, "英雄"), ClassParameter.from(String.class, names[i])));
        }
    }

    @Test
    public void lowQualityNamesListedLast() throws Exception {
        ciliList c = new ciliList(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setField(c, "name", "盗梦空间");
        // The film name goes into the private field first. getData then gets a stub search URL and
        // three regular expressions, one each for the name, the 40-hex info hash and the size.
        c.getData(StubServer.start() + "/cili?e=0&q=盗梦空间&sort=hot&p=1", "<a class=\"t\"[^>]*>(.*?)</a>", "btih:([0-9a-f]{40})", "<span class=\"s\">(.*?)</span>");
        List<Map<String, String>> list = ReflectionHelpers.getField(c, "listData");
        waitFor(() -> list.size() == 10);
        // After loading, the first row has a full-quality name and the last row holds a given
        // hash, showing that low-quality names end up at the bottom.
        assertEquals("盗梦空间.Inception.2010.1080p.BluRay.x264.中英字幕", list.get(0).get("name"));
        assertEquals("3442ff8ac002d8739f0f202ba06d409e60417cd4", list.get(9).get("hash"));
    }
}
