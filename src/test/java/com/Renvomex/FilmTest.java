/*
 * Drives MainActivity's film library and the film details screens through the UI helpers inherited
 * from Base, covering paging, tag filters, search, details, photos and recovery after a failed
 * page. Each test first calls library(), which taps the yk entry and waits until the first page of
 * 20 rows is bound, so later row lookups can rely on a populated adapter. The small static helpers
 * find the inner RecyclerView, scroll a row into place before reading its holder, and read the
 * first tab's label, which the screen changes to name the current tag or search.
 */
package com.Renvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.mylhyl.crlayout.SwipeRefreshRecyclerView;
import org.json.JSONArray;
import org.junit.Test;

/** Jobs 4-7: hot films, tags, film search, film details with photos. */
public class FilmTest extends Base {
    /**
     * Returns the first direct child of group that is an instance of type, or null when none
     * matches. Grandchildren are never searched, and group must be a ViewGroup or the cast throws
     * ClassCastException.
     */
    private static <T> T child(View group, Class<T> type) {
        for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++) {
            if (type.isInstance(((ViewGroup) group).getChildAt(i))) return type.cast(((ViewGroup) group).getChildAt(i));
        }
        return null;
    }

    /**
     * Counts adapter items rather than laid-out views, so rows that are not yet on screen are
     * included.
     */
    private static int count(RecyclerView rv) {
        return rv.getAdapter().getItemCount();
    }

    /**
     * scrollToPosition only requests a layout, so the holder for position i can still be null
     * right after it. waitFor polls until the holder is bound, and only then is itemView read.
     */
    private static View row(RecyclerView rv, int i) throws Exception {
        rv.scrollToPosition(i);
        waitFor(() -> rv.findViewHolderForAdapterPosition(i) != null);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String title(RecyclerView rv, int i) throws Exception {
        return ((TextView) row(rv, i).findViewById(R.id.textview)).getText().toString();
    }

    /**
     * The list is the RecyclerView that sits directly inside the recyclerview container, and later
     * tests cast that container to SwipeRefreshRecyclerView. The wait needs both the expected
     * count and a bound first row, so no title is read before layout.
     */
    private static RecyclerView library(MainActivity main, int rows) throws Exception {
        click(main.findViewById(R.id.yk));
        final RecyclerView rv = child(main.findViewById(R.id.recyclerview), RecyclerView.class);
        waitFor(() -> count(rv) == rows && rv.findViewHolderForAdapterPosition(0) != null);
        return rv;
    }

    /**
     * list is the resource id of a tag list, either tag1 or tag2, and i is the adapter position of
     * the tag. The tag must be bound before its itemView can be clicked.
     */
    private static void tapTag(MainActivity main, int list, int i) throws Exception {
        final RecyclerView tags = (RecyclerView) main.findViewById(list);
        waitFor(() -> tags.findViewHolderForAdapterPosition(i) != null);
        click(tags.findViewHolderForAdapterPosition(i).itemView);
    }

    /**
     * getTabAt(0) returns null when the TabLayout has no tabs, and this line would then throw.
     */
    private static String tab0(MainActivity main) {
        return ((TabLayout) main.findViewById(R.id.tab)).getTabAt(0).getText().toString();
    }

    @Test
    public void hotFilmsFirstTwentyThenNextOnLoadMore() throws Exception {
        MainActivity main = main();
        final RecyclerView rv = library(main, 20);
        assertEquals("盗梦空间", title(rv, 0));
        // Scrolling far past the end starts a load-more. The second page brings 7 films, for 27 in
        // all, so position 20 is the first film of the new page.
        rv.scrollBy(0, 100000);
        waitFor(() -> count(rv) == 27);
        assertEquals("釜山行", title(rv, 20));
    }

    @Test
    public void regionTagTitlesFirstTabAndListsItsFilms() throws Exception {
        MainActivity main = main();
        final RecyclerView rv = library(main, 20);
        // Tag 6 of tag2 narrows the list to 3 films. The first tab takes the tag's name, and the
        // pager must be back on page 0.
        tapTag(main, R.id.tag2, 6);
        waitFor(() -> count(rv) == 3);
        assertEquals("韩国", tab0(main));
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("请回答1988", title(rv, 2));
    }

    @Test
    public void searchByButtonAndByEnterAndSayWhenItFails() throws Exception {
        MainActivity main = main();
        final RecyclerView rv = library(main, 20);
        EditText name = (EditText) main.findViewById(R.id.name);
        name.setText("英雄");
        click(main.findViewById(R.id.search));
        // The search button returns 2 films for this term and relabels the first tab with the
        // search label.
        waitFor(() -> count(rv) == 2);
        assertEquals("英雄本色", title(rv, 1));
        assertEquals("搜索", tab0(main));
        name.setText("地球");
        // Enter is sent as a down and up pair, and the search is expected to run from the key
        // handler just as it does from the button.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> count(rv) == 1);
        assertEquals("流浪地球", title(rv, 0));
        // Under OFF the search request fails, and the test waits for the load-failed toast. It
        // then requires the refresh spinner to have stopped, so a failed search must not leave the
        // spinner running.
        via(OFF, () -> click(main.findViewById(R.id.search)), () -> "加载失败，请稍后重试".equals(toast()));
        assertFalse(((SwipeRefreshRecyclerView) rv.getParent()).isRefreshing());
    }

    @Test
    public void detailsShowFilmPhotosAndOpenOne() throws Exception {
        MainActivity main = main();
        RecyclerView rv = library(main, 20);
        click(row(rv, 0));
        // next(main) yields the intent that the row tap fired, and start() builds the details
        // screen from that intent.
        final MovieDatailsActivity details = start(MovieDatailsActivity.class, next(main));
        final TextView type = (TextView) details.findViewById(R.id.movietype);
        // The type field fills in only after the details response arrives. Waiting on it first
        // makes the name, score and country checks read loaded data.
        waitFor(() -> type.getText().toString().equals("类型：剧情/科幻/悬疑/冒险"));
        assertEquals("盗梦空间", ((TextView) details.findViewById(R.id.moviename)).getText().toString());
        assertEquals("评分：9.4", ((TextView) details.findViewById(R.id.moviescore)).getText().toString());
        assertEquals("国家：美国/英国", ((TextView) details.findViewById(R.id.moviecountry)).getText().toString());
        ((TabLayout) details.findViewById(R.id.tab)).getTabAt(1).select();
        // Selecting tab 1 swaps the pager's content, and the summary TextView is then a direct
        // child of the pager.
        View pager = details.findViewById(R.id.viewpager);
        String summary = child(pager, TextView.class).getText().toString();
        assertTrue(summary, summary.startsWith("上映日期：2010-09-01(中国大陆)\n\n剧情简介：\n一名窃贼"));
        ((TabLayout) details.findViewById(R.id.tab)).getTabAt(2).select();
        final ListView list = child(pager, ListView.class);
        // Tab 2 shows the photo list with 4 photos expected. getChildCount() > 0 makes sure at
        // least one row view is laid out before it is clicked.
        waitFor(() -> list.getCount() == 4 && list.getChildCount() > 0);
        click(list.getChildAt(0));
        Intent open = next(details);
        // Only the path suffix of the imgurl extra is checked, so the server host is left free.
        assertTrue(open.getStringExtra("imgurl").endsWith("/img/p1000001_0.png"));
        final ImageView img = (ImageView) start(OpenImg.class, open).findViewById(R.id.imgview);
        // The image loads asynchronously, and a non-null drawable shows that it has been set.
        waitFor(() -> img.getDrawable() != null);
    }

    @Test
    public void offsetStepsByTwentyAndStepsBackOnFailedPage() throws Exception {
        MainActivity main = main();
        final RecyclerView rv = library(main, 20);
        tapTag(main, R.id.tag1, 5);
        // Tag 5 of tag1 returns a full page of 20. The wait also requires the refresh spinner to
        // be stopped before the test scrolls.
        waitFor(() -> count(rv) == 20 && !((SwipeRefreshRecyclerView) rv.getParent()).isRefreshing());
        // The failed page adds nothing, so the count stays at 20. The offset must step back after
        // the failure, so the retry asks for offset 20 again rather than 40, and the single film
        // that comes back becomes row 20.
        via(OFF, () -> rv.scrollBy(0, 100000), () -> "加载失败，请稍后重试".equals(toast()));
        assertEquals(20, count(rv));
        // A small upward scroll before scrolling to the bottom again gives a fresh move toward the
        // end of the list, and the retry relies on it.
        rv.scrollBy(0, -100);
        rv.scrollBy(0, 100000);
        waitFor(() -> count(rv) == 21);
        assertEquals("寻梦环游记", title(rv, 20));
    }

    @Test
    public void hotSearchOrTagPicksTheEndpoint() throws Exception {
        MainActivity main = main();
        final RecyclerView rv = library(main, 20);
        ((EditText) main.findViewById(R.id.name)).setText("英雄");
        click(main.findViewById(R.id.search));
        waitFor(() -> count(rv) == 2);
        // After a search, tapping tag 0 of tag1 must switch back to the hot-films source. The 20
        // rows and the first tab's label confirm the switch.
        tapTag(main, R.id.tag1, 0);
        waitFor(() -> count(rv) == 20);
        assertEquals("热门", tab0(main));
        click(row(rv, 1));
        // The details intent carries the current tag, so it must show the tag that was tapped and
        // not the earlier search.
        assertEquals("热门", next(main).getStringExtra("tag"));
    }

    @Test
    public void detailsJoinWithSlashAndKeepYearOnlyWithoutEpisodes() throws Exception {
        // An empty Intent is enough to call getMovie directly. The expected results are an empty
        // string for an empty array and the single item, with no slash, for a one-item array.
        MovieDatailsActivity details = start(MovieDatailsActivity.class, new Intent());
        assertEquals("", details.getMovie(new JSONArray()));
        assertEquals("韩国", details.getMovie(new JSONArray().put("韩国")));
        // Each pair holds a film id and the pubdate expected on the bt_info intent. The first film
        // keeps only its year, and the second film, which has episodes, gets an empty pubdate.
        String[][] films = {{"1000001", "2010"}, {"1000023", ""}};
        for (final String[] f : films) {
            Intent intent = new Intent().putExtra("id", f[0]).putExtra("name", "x").putExtra("tag", "热门");
            final MovieDatailsActivity d = start(MovieDatailsActivity.class, intent);
            final TextView type = (TextView) d.findViewById(R.id.movietype);
            // Type text that ends with an ellipsis means the details have not loaded yet. Waiting
            // past it makes bt_info carry the parsed date.
            waitFor(() -> !type.getText().toString().endsWith("..."));
            click(d.findViewById(R.id.bt_info));
            assertEquals(f[1], next(d).getStringExtra("pubdate"));
        }
    }
}
