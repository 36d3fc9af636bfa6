/*
 * Starts MainActivity and waits for the settings notice. It then prints every visible text on the
 * screen and saves a PNG of the window to target/home.png.
 */
package com.Renvomex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The start: `mvn -q test -Dtest=AppStart` brings the app up on the server stand-in and shows Home. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends Base {
    @Test
    public void start() throws Exception {
        MainActivity main = ready();
        View root = main.getWindow().getDecorView();
        System.out.println("Home shows: " + texts(root));
        // The bitmap takes the decor view's laid-out size, and the class's native graphics mode
        // lets draw render real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/home.png");
    }

    private static String texts(View view) {
        // TextViews that are not shown, such as those inside Home's hidden sibling views, add
        // nothing; other views recurse through their children in order.
        if (view instanceof TextView) return view.isShown() ? ((TextView) view).getText() + " " : "";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
