/*
 * Tests the like favourites screen: adding magnet links through its menu dialog, the sort toggle,
 * opening, deleting and clearing entries, a backup file under external storage that is rewritten
 * on every change and read when the database is gone, and export and import by a numeric code. The
 * helpers open the screen from the home sc entry, fill in the add dialog, and read rows by asking
 * the ListView adapter for new views, so no layout pass is needed.
 */
package com.Renvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.lzy.okgo.OkGo;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** Jobs 19-21: favourites, their backup file, export and import. */
public class LikeTest extends Base {
    private static final String M = "magnet:?xt=urn:btih:";
    /**
     * H2 differs from H1 only in its first 8 hex characters, so the two links are distinct yet
     * have the same length.
     */
    private static final String H1 = "49f508f831ee8a4551e7847a06fef387c1fdd777", H2 = "f8615861" + H1.substring(8);

    private static like open() {
        MainActivity main = main();
        click(main.findViewById(R.id.sc));
        return start(like.class, next(main));
    }

    private static void add(like a, String link, String name) {
        shadowOf(a).clickMenuItem(R.id.item_1);
        ((EditText) dialog().findViewById(R.id.et_hash)).setText(link);
        ((EditText) dialog().findViewById(R.id.et_name)).setText(name);
        click(dialog().findViewById(R.id.tj));
    }

    /**
     * getView with a null convertView builds a new row on every call, and that row reflects the
     * adapter's data at the time of the call.
     */
    private static View row(like a, int i) {
        ListView lv = a.findViewById(R.id.listview);
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String name(like a, int i) {
        return ((TextView) row(a, i).findViewById(R.id.name)).getText().toString();
    }

    private static int count(like a) {
        return ((ListView) a.findViewById(R.id.listview)).getAdapter().getCount();
    }

    private static void button(int which) {
        click(((AlertDialog) dialog()).getButton(which));
    }

    /**
     * The backup file lives in the So库收藏备份 folder under the storage path that getStoragePath
     * returns with false.
     */
    private static File backup(Context c) {
        return new File(getPath.getStoragePath(c, false) + "/So库收藏备份/like.txt");
    }

    private static String read(Context c) throws Exception {
        return new String(Files.readAllBytes(backup(c).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void listAddsTogglesOpensDeletesAndClears() throws Exception {
        like a = open();
        // An empty name is refused first, and then a valid add succeeds. The third link has text
        // before the magnet and a dn suffix, yet it is still accepted.
        add(a, M + H1, "");
        assertEquals("请输入资源名称", toast());
        add(a, M + H1, "合集");
        assertEquals("收藏成功", toast());
        add(a, "琅琊榜 " + M + H2 + "&dn=x", "琅琊榜");
        // Adding H1 again under a different name is refused, so duplicates are found by link and
        // not by name.
        add(a, M + H1, "again");
        assertEquals("此条资源已经被收藏", toast());
        // Entries are listed newest first, so the last one added is row 0. Tapping type switches
        // to oldest first and sets the label to 最旧.
        assertEquals("琅琊榜", name(a, 0));
        TextView type = a.findViewById(R.id.type);
        click(type);
        assertEquals("最旧", type.getText().toString());
        assertEquals("合集", name(a, 0));
        // After the toggle, row 1 is the 琅琊榜 entry. Its intent carries only the 40-character hash,
        // taken out of the longer link.
        click(row(a, 1));
        Intent intent = next(a);
        assertEquals(jxActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(H2, intent.getStringExtra("hash"));
        assertEquals("琅琊榜", intent.getStringExtra("name"));
        row(a, 0).performLongClick();
        // The delete is confirmed with the dialog's negative button.
        button(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, count(a));
        assertEquals("琅琊榜", name(a, 0));
        // item_2 clears every entry once it is confirmed, and the backup is rewritten to an empty
        // list, [].
        shadowOf(a).clickMenuItem(R.id.item_2);
        button(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, count(a));
        assertEquals("[]", read(a));
    }

    @Test
    public void everyChangeRewritesBackupAndItIsReadWithoutDatabase() throws Exception {
        like a = open();
        add(a, M + H1, "合集");
        assertTrue(read(a).contains(H1));
        // Deleting the database and reopening the screen shows that the list is rebuilt from the
        // backup file. A later delete still rewrites that file.
        a.deleteDatabase("like.db");
        a = open();
        assertEquals("合集", name(a, 0));
        row(a, 0).performLongClick();
        button(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(read(a).contains(H1));
    }

    @Test
    public void exportShowsAndCopiesCodeImportRestoresIt() throws Exception {
        like a = open();
        add(a, M + H1, "合集");
        shadowOf(a).clickMenuItem(R.id.item_3);
        waitFor(() -> dialog().findViewById(R.id.tv_likeid) != null);
        String code = ((TextView) dialog().findViewById(R.id.tv_likeid)).getText().toString();
        // The export code is 6 digits starting with 1, and the negative button copies it to the
        // clipboard.
        assertTrue(code.matches("1\\d{5}"));
        button(AlertDialog.BUTTON_NEGATIVE);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
        // Both the database and the backup are removed, so the import below is the only source of
        // the restored entry.
        a.deleteDatabase("like.db");
        backup(a).delete();
        a = open();
        // An unknown code must fail first, and then the exported code must import. Each wait
        // matches only the start of the toast.
        for (String[] id : new String[][]{{"999999", "导入失败"}, {code, "导入完成"}}) {
            shadowOf(a).clickMenuItem(R.id.item_4);
            ((EditText) dialog().findViewById(R.id.et_likeid)).setText(id[0]);
            click(dialog().findViewById(R.id.bt_input));
            waitFor(() -> toast().startsWith(id[1]));
        }
        assertEquals("合集", name(a, 0));
        assertTrue(read(a).contains(H1));
    }

    @Test
    public void exportAnswerAfterLeavingShowsNoDialog() throws Exception {
        like a = open();
        add(a, M + H1, "合集");
        shadowOf(a).clickMenuItem(R.id.item_3);
        // The activity finishes before the export reply arrives. Letting OkGo's running calls
        // drain and idling the main looper delivers the callback, which must not show the code
        // dialog.
        a.finish();
        waitFor(() -> OkGo.client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog().findViewById(R.id.tv_likeid));
    }

    @Test
    public void magnetLinkCheckRefusesMissingPrefixAndShortLink() {
        like a = open();
        // The first link has no magnet:? prefix, and the second has a 39-character hash, so both
        // are refused and nothing is added.
        for (String link : new String[]{"xt=urn:btih:" + H1 + "&dn=123456789", M + H1.substring(1)}) {
            add(a, link, "合集");
            assertTrue(toast().startsWith("请输入正确的"));
        }
        assertEquals(0, count(a));
    }

    @Test
    public void backupTextRoundTripsThroughRestorePattern() throws Exception {
        like a = open();
        add(a, M + H1, "全套 合集");
        add(a, M + H2, "琅琊榜");
        String text = read(a);
        // The backup is a bracketed, comma-separated list of {size=,name=,hash=} entries in
        // insertion order, with an empty size here.
        assertEquals("[{size=,name=全套 合集,hash=" + M + H1 + "},{size=,name=琅琊榜,hash=" + M + H2 + "}]", text);
        // The non-greedy groups stop at the next field label or the closing brace, so a name with
        // a space comes back whole.
        Matcher m = Pattern.compile("\\{size=(.*?),name=(.*?),hash=(.*?)\\}").matcher(text);
        assertTrue(m.find());
        assertEquals("全套 合集", m.group(2));
        assertEquals(M + H1, m.group(3));
        assertTrue(m.find());
        assertEquals(M + H2, m.group(3));
    }

    @Test
    public void md5GivesPaddedHexAndEmptyForEmpty() {
        // The expected values are 32-character lowercase hex strings. The second one starts with
        // 0, so the check catches a dropped leading zero, and an empty input must give an empty
        // string.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.jm(null, "abc"));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", MD5.jm(null, "a"));
        assertEquals("", MD5.jm(null, ""));
    }
}
