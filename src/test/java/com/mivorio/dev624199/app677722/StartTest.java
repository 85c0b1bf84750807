/*
 * Builds the home activity through ScreenHost. It checks that the home list shows each Activity000
 * title in order and that tapping entry i starts Activity000.SCREENS[i]. The open system property
 * picks one entry: that screen is set up, host.run delivers its started services, and then show
 * prints its texts and writes a PNG of it.
 */
package com.mivorio.dev624199.app677722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as Android starts it: Robolectric creates the manifest's application and its
 * launcher activity. Prints what the screen shows and writes a picture of it under target/. With
 * -Dopen=TITLE it taps the home entry of that title and prints and pictures the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startsAtHomeAndOpensTheTappedScreen() throws Exception {
        // The host is built first, so the media player provider and the service binder are in
        // place before any screen starts.
        ScreenHost host = new ScreenHost();
        Application app = host.app;
        assertNotNull(host.launchIntent());
        Activity home = host.startHome();
        show(home, "home");

        ListView list = ScreenHost.findList(home.getWindow().getDecorView());
        assertEquals(Activity000.TITLES.length, list.getCount());
        for (int i = 0; i < Activity000.TITLES.length; i++) {
            assertEquals(app.getString(Activity000.TITLES[i]), list.getItemAtPosition(i));
        }

        // Without -Dopen, every entry is tapped and only its target class is checked. With it,
        // only the matching entry is tapped, and its screen is built and shown.
        String open = System.getProperty("open", "");
        for (int i = 0; i < list.getCount(); i++) {
            if (open.isEmpty() || open.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                Intent started = shadowOf(home).getNextStartedActivity();
                assertEquals(Activity000.SCREENS[i].getName(), started.getComponent().getClassName());
                if (!open.isEmpty()) {
                    // The screen is built from the very intent the tap started, so it gets
                    // whatever extras the home screen set.
                    Activity screen = Robolectric.buildActivity(
                            Activity000.SCREENS[i].asSubclass(Activity.class), started).setup().get();
                    // Robolectric runs no started service by itself: each intent goes to its
                    // service as on a device (the bound player, or a playlist manager's worker).
                    host.run(20);
                    show(screen, "screen");
                    // The binder holds the service weakly; the bound screen keeps it, as Android does.
                    java.lang.ref.Reference.reachabilityFence(host.service);
                }
            }
        }
    }

    /** Prints the screen's title and the texts it shows, and writes a picture of it. */
    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        for (String text : texts) System.out.println("   " + text);
        // Width and height are at least 1 because createBitmap rejects a zero size, which a view
        // that has not been laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target/ path is resolved against the working directory, and its folder is made
        // before writing.
        File file = new File("target/start-" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden texts
        // are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
