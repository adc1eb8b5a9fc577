/*
 * Drives the app once as a user would: start from the launcher, then an optional login and logout
 * chosen by system properties. After each step it prints visible text and the latest toast. It
 * finally renders Home's window into a 480x800 PNG.
 */
package com.zenletix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command's host (start.sh): launches the app from its launcher activity and does the
 * user's part given by -Dserver, -Daccount, -Dpassword and -Dlogout=true. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppHarness {

    @Test
    public void run() throws Exception {
        startApp();
        show("Home");
        String account = System.getProperty("account", "");
        // With no account given, only the first screen is printed and captured.
        if (!account.isEmpty()) {
            typeAndLogin(System.getProperty("server", ""), account, System.getProperty("password", ""));
            show("after login");
            // Logout is clicked only when requested and when the online view is actually showing.
            if (Boolean.getBoolean("logout") && onlineViewShown()) {
                logout().getLogoutbtn().performClick();
                show("after logout");
            }
        }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View root = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Animations are cleared so the image shows the views' final state rather than a
        // half-turned frame.
        login().clearAnimation();
        logout().clearAnimation();
        // The decor view is measured and laid out at the bitmap's exact size before drawing, so it
        // fills the 480x800 image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    private void show(String when) {
        System.out.println("== " + when);
        // Toasts are reset after printing, so each step reports only its own.
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        print(home.getWindow().getDecorView());
    }

    private void print(View view) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A password EditText prints as *** when filled, so the typed password never reaches
            // the output; empty text is not printed.
            boolean secret = view instanceof EditText
                    && (text.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
            String shown = secret && text.length() > 0 ? "***" : text.getText().toString();
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
