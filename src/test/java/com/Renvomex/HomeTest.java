/*
 * Checks MainActivity's home screen: the Application class and the notice shown at start, the six
 * entry views, which of them start another activity and which swap content in place with back
 * returning home, and the cloud-play dialog that turns a magnet link into a jxActivity launch.
 */
package com.Renvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;

/** Jobs 1-3: start, Home's entries and back, cloud play. */
public class HomeTest extends Base {
    @Test
    public void startShowsHomeWithSixEntriesAndTheNotice() throws Exception {
        MainActivity main = ready();
        assertTrue(main.getApplication() instanceof Application);
        assertTrue(((TextView) main.findViewById(R.id.newmsg)).getText().toString().startsWith("欢迎使用So库"));
        // Every one of the six entries must be visible at start, not only present in the layout.
        for (int id : new int[]{R.id.ss, R.id.wd, R.id.yk, R.id.sc, R.id.download, R.id.yb}) {
            assertTrue(main.findViewById(id).isShown());
        }
    }

    @Test
    public void eachEntryLeadsToItsPageAndBackReturnsHome() throws Exception {
        MainActivity main = main();
        // opened and ids are parallel arrays, and clicking ids[i] must fire an intent for the
        // class opened[i].
        Class<?>[] opened = {SearchActivity.class, Download.class, like.class};
        int[] ids = {R.id.ss, R.id.download, R.id.sc};
        for (int i = 0; i < ids.length; i++) {
            click(main.findViewById(ids[i]));
            assertEquals(opened[i].getName(), next(main).getComponent().getClassName());
        }
        // Keeps a reference to the ss entry, whose visibility shows whether the home layout is on
        // screen while yk and wd replace content inside the same activity.
        View home = main.findViewById(R.id.ss);
        click(main.findViewById(R.id.yk));
        assertFalse(home.isShown());
        assertTrue(main.findViewById(R.id.recyclerview).isShown());
        // Back from the library must bring home back within the same activity rather than finish
        // it.
        main.onBackPressed();
        assertTrue(home.isShown());
        click(main.findViewById(R.id.wd));
        assertTrue(main.findViewById(R.id.user_login).isShown());
        main.onBackPressed();
        assertTrue(home.isShown());
        click(main.findViewById(R.id.yb));
        // yb opens a dialog instead of a page, and the dialog has a hash input field.
        assertTrue(dialog().findViewById(R.id.et_hash).isShown());
    }

    @Test
    public void cloudPlayOpensMagnetAndRefusesOtherText() {
        MainActivity main = main();
        click(main.findViewById(R.id.yb));
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.et_hash)).setText("not a link");
        // Text without the magnet prefix is refused with a toast, and no intent fires.
        click(dialog.findViewById(R.id.tj));
        assertTrue(toast().startsWith("请输入正确的"));
        assertNull(next(main));
        // This is a 40-character hex info-hash. The link below wraps it in an xt parameter with a
        // trailing dn parameter, and only the hash must reach the extra.
        String hash = "49f508f831ee8a4551e7847a06fef387c1fdd777";
        ((EditText) dialog.findViewById(R.id.et_hash)).setText("magnet:?xt=urn:btih:" + hash + "&dn=x");
        ((EditText) dialog.findViewById(R.id.et_name)).setText("合集");
        click(dialog.findViewById(R.id.tj));
        Intent intent = next(main);
        assertEquals(jxActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(hash, intent.getStringExtra("hash"));
        assertEquals("合集", intent.getStringExtra("name"));
    }
}
