/*
 * Drives the account tab of MainActivity through Robolectric. Each test opens the tab through the
 * view with id wd, fills TextViews, clicks buttons and then waits until the page, a message, a
 * toast or a started intent shows the stub server's answer. Where a test needs its own account, it
 * sets one up on the stub server through get() and adds System.nanoTime() to the name, so each run
 * asks for a name not used before. The tests share some state: the app's SharedPreferences file,
 * the user id in User, the single DownloadManager and the paid flag in Billing, which is set back
 * to false in a finally block.
 */
package com.Renvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import billing.Billing;
import com.lzy.okgo.OkGo;
import com.lzy.okserver.download.DownloadManager;
import com.lzy.okserver.download.DownloadService;
import java.net.URL;
import java.time.Duration;
import org.junit.Test;

/** Jobs 22-28: the user account, points, VIP, share and contact. */
public class UserTest extends Base {
    /**
     * Opens and closes a stream to the stub server's user endpoint only for its effect on the
     * server; the answer is never read. If the stubs.server property is unset, the URL starts with
     * "null" and the call throws.
     */
    private static void get(String query) throws Exception {
        new URL(System.getProperty("stubs.server") + "/user/user.php?" + query).openStream().close();
    }

    /**
     * The parent of user_time is the user page, so text() looks ids up only inside it. This
     * matters because user_name is also the id of the login form's field: login() writes the typed
     * name there with set(), and the tests read the shown name back through text().
     */
    private static View page(MainActivity main) {
        return (View) main.findViewById(R.id.user_time).getParent();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) page(main).findViewById(id)).getText().toString();
    }

    private static void set(MainActivity main, int id, String value) {
        ((TextView) main.findViewById(id)).setText(value);
    }

    /**
     * Clicks wd and then the given view. In loginChecks the given view is user_login itself, so
     * opening the tab there is already the first login attempt.
     */
    private static MainActivity open(int id) {
        MainActivity main = main();
        click(main.findViewById(R.id.wd));
        click(main.findViewById(id));
        return main;
    }

    /**
     * A shown bt_tc marks the logged-in page. The failure tests assert that it stays hidden.
     */
    private static MainActivity login(String name, String pswd) throws Exception {
        MainActivity main = open(R.id.user_name);
        set(main, R.id.user_name, name);
        set(main, R.id.user_pswd, pswd);
        click(main.findViewById(R.id.user_login));
        waitFor(() -> main.findViewById(R.id.bt_tc).isShown());
        return main;
    }

    /**
     * Passes i as both position and id. Idling the main looper afterwards lets the work posted by
     * the click run before the caller looks for a dialog, a message or an intent. The tests use
     * row 0 for the points exchange, 1 for VIP, 2 for share and 3 for contact.
     */
    private static void item(MainActivity main, int i) {
        ((ListView) main.findViewById(R.id.listview)).performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registerLogsInAndSavesCredentials() throws Exception {
        MainActivity main = open(R.id.tz_mfzz);
        String name = "reg" + System.nanoTime();
        set(main, R.id.register_name, name);
        set(main, R.id.register_pswd, "secret1");
        set(main, R.id.register_pswd1, "secret1");
        click(main.findViewById(R.id.register_register));
        // The new name showing on the user page means that registering also logged the user in.
        waitFor(() -> name.equals(text(main, R.id.user_name)));
        assertEquals("普通会员", text(main, R.id.user_type));
        SharedPreferences sp = main.getSharedPreferences("com.e4a.runtime.android.mainActivity", 0);
        // Joining the saved account and password checks both stored keys in one assertion.
        assertEquals(name + "secret1", sp.getString("用户账号", "") + sp.getString("用户密码", ""));
    }

    @Test
    public void loginShowsUserPageAndSavedLoginWorksAtStart() throws Exception {
        MainActivity main = login("zhangsan", "abcdef");
        // user_time carries its label in front of the date, so the three fields are compared as
        // one joined string.
        assertEquals("zhangsan普通会员到期时间：2023-11-15 06:13:20",
                text(main, R.id.user_name) + text(main, R.id.user_type) + text(main, R.id.user_time));
        // Clicking the name on the user page puts it on the clipboard, which the next line reads
        // back.
        click(page(main).findViewById(R.id.user_name));
        assertEquals("zhangsan", main.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        // A second MainActivity, with no login done on it, must show the user from the credentials
        // the first login saved.
        MainActivity restart = main();
        waitFor(() -> "zhangsan".equals(text(restart, R.id.user_name)));
    }

    @Test
    public void passwordResetThenLoginWithNewPassword() throws Exception {
        String name = "find" + System.nanoTime();
        get("type=2&username=" + name + "&password=oldpwd1");
        MainActivity main = open(R.id.tz_zhmm);
        set(main, R.id.find_name, name);
        click(main.findViewById(R.id.bt_find));
        // The dialog holding new_pswd appears only after the server has found the account.
        waitFor(() -> dialog().findViewById(R.id.new_pswd) != null);
        ((TextView) dialog().findViewById(R.id.new_pswd)).setText("newpwd1");
        click(dialog().findViewById(R.id.bt_new));
        waitFor(() -> msg().startsWith("密码修改成功"));
        // find_tzdl goes back to the login form, whose fields are filled next.
        click(main.findViewById(R.id.find_tzdl));
        set(main, R.id.user_name, name);
        set(main, R.id.user_pswd, "newpwd1");
        click(main.findViewById(R.id.user_login));
        waitFor(() -> name.equals(text(main, R.id.user_name)));
    }

    @Test
    public void logoutClearsUserAndPausesDownloads() throws Exception {
        MainActivity main = login("tester", "123456");
        DownloadManager manager = DownloadService.getDownloadManager();
        String key = "u" + System.nanoTime();
        // The key serves as both file name and task key, so the same key removes the task
        // afterwards.
        manager.addTask(key, key, OkGo.get(System.getProperty("stubs.server") + "/files/49f508f831ee8a4551e7847a06fef387c1fdd777/1"), null);
        click(main.findViewById(R.id.bt_tc));
        // The task just added is last because addTask appends new keys at the end. It is removed
        // before the assertions so that a failing assertion does not leave it in the shared
        // manager. In the stub's numbering, state 3 means paused.
        int state = manager.getAllTask().get(manager.getAllTask().size() - 1).getState();
        manager.removeTask(key);
        assertEquals(3, state);
        assertEquals("", User.getUserid());
        assertTrue(main.findViewById(R.id.user_login).isShown());
    }

    @Test
    public void pointsExchangeShowsMsgAndReloadsUser() throws Exception {
        MainActivity main = login("zhangsan", "abcdef");
        set(main, R.id.user_type, "");
        item(main, 0);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "积分不足".equals(msg()) && "普通会员".equals(text(main, R.id.user_type)));
    }

    @Test
    public void openVipPaysThroughBillingAndPayReloadsUser() throws Exception {
        MainActivity main = login("zhangsan", "abcdef");
        item(main, 1);
        AlertDialog plans = (AlertDialog) dialog();
        // Choosing row 1 selects the one-month plan, whose subject and amount the payment intent
        // must carry.
        plans.getListView().performItemClick(null, 1, 1);
        click(plans.getButton(AlertDialog.BUTTON_NEGATIVE));
        Intent intent = next(main);
        assertEquals("一月vip10.00", intent.getStringExtra("subject") + intent.getStringExtra("amount"));
        payActivity pay = start(payActivity.class, intent);
        click(pay.findViewById(R.id.bt_pay));
        // Billing answers unpaid until setPaid(true), so this first attempt gives a toast and
        // payActivity stays open.
        assertEquals("支付未完成，请重试", toast());
        assertFalse(pay.isFinishing());
        set(main, R.id.user_type, "");
        // The finally block puts the static flag back even if the click throws, so later tests
        // still see unpaid.
        Billing.setPaid(true);
        try {
            click(pay.findViewById(R.id.bt_pay));
        } finally {
            Billing.setPaid(false);
        }
        assertTrue(pay.isFinishing());
        waitFor(() -> "普通会员".equals(text(main, R.id.user_type)));
    }

    @Test
    public void shareSendsTextAndContactOpensQq() throws Exception {
        MainActivity main = login("tester", "123456");
        // The share text is built from SetTing.url, so the test waits until it has loaded.
        waitFor(() -> !SetTing.url.isEmpty());
        item(main, 2);
        assertTrue(next(main).getStringExtra(Intent.EXTRA_TEXT).endsWith("点击下载https://renvomex.example/app"));
        item(main, 3);
        assertEquals("mqqapi", next(main).getData().getScheme());
    }

    @Test
    public void registerChecks() {
        MainActivity main = open(R.id.tz_mfzz);
        // Each case breaks exactly one check: a 3-character name, a 5-character password, or a
        // confirmation that differs. Each expected toast starts with the matching message.
        String[][] cases = {{"abc", "secret1", "secret1", "账号过于简单"}, {"abcdef", "12345", "12345", "密码过于简单"},
                {"abcdef", "secret1", "secret2", "两次输入的密码不相同"}};
        for (String[] c : cases) {
            set(main, R.id.register_name, c[0]);
            set(main, R.id.register_pswd, c[1]);
            set(main, R.id.register_pswd1, c[2]);
            click(main.findViewById(R.id.register_register));
            assertTrue(toast().startsWith(c[3]));
        }
        // No case may log in.
        assertFalse(main.findViewById(R.id.bt_tc).isShown());
    }

    @Test
    public void loginChecks() throws Exception {
        MainActivity main = open(R.id.user_login);
        assertEquals("账号不能为空", toast());
        set(main, R.id.user_name, "tester");
        click(main.findViewById(R.id.user_login));
        assertEquals("密码不能为空", toast());
        set(main, R.id.user_pswd, "wrong1");
        click(main.findViewById(R.id.user_login));
        waitFor(() -> "用户名或密码错误".equals(msg()));
        assertFalse(main.findViewById(R.id.bt_tc).isShown());
        // After a wrong password, nothing has been saved as the password.
        assertEquals("", main.getSharedPreferences("com.e4a.runtime.android.mainActivity", 0).getString("用户密码", ""));
        via(OFF, () -> click(main.findViewById(R.id.user_login)), () -> "加载失败，请稍后重试".equals(toast()) && !dialog().isShowing());
    }

    @Test
    public void timeIsUtc8AndEndlessTimeShowsExpired() throws Exception {
        MainActivity main = login("tester", "123456");
        // tester's account shows the expired text instead of a date.
        assertEquals("到期时间：已到期", text(main, R.id.user_time));
        // getTime reads seconds and formats them in UTC+8. 1700000123 s is 2023-11-14 22:15:23
        // UTC, and adding 8 hours gives 2023-11-15 06:15:23.
        assertEquals("2023-11-15 06:15:23", new UserHome(main).getTime("1700000123"));
    }

    @Test
    public void loginElsewhereLogsOutAndBroadcastsLogin() throws Exception {
        String name = "kick" + System.nanoTime();
        get("type=2&username=" + name + "&password=secret1");
        MainActivity main = login(name, "secret1");
        get("type=1&username=" + name + "&password=secret1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor(() -> main.findViewById(R.id.user_login).isShown());
        assertTrue(msg().contains("你已被踢下线") && User.getUserid().isEmpty());
        // Besides logging out, the app sends a broadcast with the action "login".
        assertTrue(shadowOf(main).getBroadcastIntents().stream().anyMatch(i -> "login".equals(i.getAction())));
    }
}
